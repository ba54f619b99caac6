package com.apptimize;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppConfigBuilder {

    private static final String attributeKey;

    static {
        attributeKey = decode("");
    }

    /**
     * XOR-decodes an encoded string literal with a repeating five-value mask.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 84;
                    break;
                case 1:
                    mask = 27;
                    break;
                case 2:
                    mask = 73;
                    break;
                case 3:
                    mask = 106;
                    break;
                default:
                    mask = 29;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    private Long campaignId, variantId, experimentId, deviceId;
    private List<String> tags, labels, filters, exclusions, ids;
    private Map<String, String> attributes;

    public AppConfigBuilder(AppConfig toClone) {
        this.campaignId = toClone.sessionTimeout;
        this.variantId = toClone.pollInterval;
        this.experimentId = toClone.retryInterval;
        this.deviceId = toClone.maxAge;
        this.tags = toClone.enabledKeys;
        this.labels = toClone.disabledKeys;
        this.filters = toClone.sampleKeys;
        this.exclusions = toClone.forcedKeys;
        this.attributes = toClone.variables;
        this.ids = toClone.experimentIds;
    }

    public static AppConfigBuilder defaults() {
        return new AppConfigBuilder(AppConfig.DEFAULT);
    }

    /**
     * Replaces defined fields with those provided in the passed config.
     */
    public AppConfigBuilder merge(AppConfig other) {
        if (other == null) {
            return this;
        }

        AppConfigBuilder result = this;
        if (other.sessionTimeout != null) {
            result.campaignId = other.sessionTimeout;
        }
        if (other.pollInterval != null) {
            result.variantId = other.pollInterval;
        }
        if (other.retryInterval != null) {
            result.experimentId = other.retryInterval;
        }
        if (other.maxAge != null) {
            result.deviceId = other.maxAge;
        }
        if (other.enabledKeys != null) {
            result.tags = other.enabledKeys;
        }
        if (other.disabledKeys != null) {
            result.labels = other.disabledKeys;
        }
        if (other.sampleKeys != null) {
            result.filters = other.sampleKeys;
        }
        if (other.forcedKeys != null) {
            result.exclusions = other.forcedKeys;
        }
        if (other.variables != null) {
            result.attributes = other.variables;
        }
        if (other.experimentIds != null) {
            result.ids = other.experimentIds;
        }

        return result;
    }

    public AppConfigBuilder withAttribute(String attribute) {
        if (attribute != null) {
            Map<String, String> attrs = new HashMap<String, String>(attributes);
            attrs.put(attributeKey, attribute);
            attributes = attrs;
        }
        return this;
    }

    public AppConfig build() {
        return new AppConfig(campaignId, variantId, experimentId, deviceId, tags, labels, filters,
                exclusions, attributes, ids);
    }

}
