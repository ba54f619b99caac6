/*
 * Builds an immutable AppConfig by starting from an existing config, usually AppConfig.DEFAULT,
 * and layering other configs over it. merge copies each field the other config defines and leaves
 * the rest as they were. withAttribute adds one entry to the variables map under a key decoded
 * once at class load. build then snapshots the current field values into a new AppConfig. The
 * builder is mutable and not synchronized, and each call returns the same instance so calls can be
 * chained.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppConfigBuilder {

    private static final String attributeKey;

    static {
        // Runs once when the class loads, so every builder shares the same interned key.
        attributeKey = decode("");
    }

    /**
     * XOR-decodes an encoded string literal with a repeating five-value mask.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The mask cycles with the character position. For example, index 7 gives 7 % 5 = 2
            // and mask 73, and index 5 reuses the mask of index 0. Applying the same XOR twice
            // gives back the input.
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
        // Interning makes equal decoded strings the same instance.
        return new String(chars).intern();
    }

    private Long sessionTimeout, pollInterval, retryInterval, maxAge;
    private List<String> enabledKeys, disabledKeys, sampleKeys, forcedKeys, experimentIds;
    private Map<String, String> variables;

    /**
     * The fields are assigned by reference, so the lists and map stay shared with toClone until a
     * later call replaces them.
     */
    public AppConfigBuilder(AppConfig toClone) {
        this.sessionTimeout = toClone.sessionTimeout;
        this.pollInterval = toClone.pollInterval;
        this.retryInterval = toClone.retryInterval;
        this.maxAge = toClone.maxAge;
        this.enabledKeys = toClone.enabledKeys;
        this.disabledKeys = toClone.disabledKeys;
        this.sampleKeys = toClone.sampleKeys;
        this.forcedKeys = toClone.forcedKeys;
        this.variables = toClone.variables;
        this.experimentIds = toClone.experimentIds;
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

        // Updates this builder in place rather than a copy. A null field in other means "not set"
        // and keeps the current value. For example, if this builder has pollInterval 60 and other
        // has null, 60 remains. A non-null empty list still replaces the current list.
        AppConfigBuilder result = this;
        if (other.sessionTimeout != null) {
            result.sessionTimeout = other.sessionTimeout;
        }
        if (other.pollInterval != null) {
            result.pollInterval = other.pollInterval;
        }
        if (other.retryInterval != null) {
            result.retryInterval = other.retryInterval;
        }
        if (other.maxAge != null) {
            result.maxAge = other.maxAge;
        }
        if (other.enabledKeys != null) {
            result.enabledKeys = other.enabledKeys;
        }
        if (other.disabledKeys != null) {
            result.disabledKeys = other.disabledKeys;
        }
        if (other.sampleKeys != null) {
            result.sampleKeys = other.sampleKeys;
        }
        if (other.forcedKeys != null) {
            result.forcedKeys = other.forcedKeys;
        }
        if (other.variables != null) {
            result.variables = other.variables;
        }
        if (other.experimentIds != null) {
            result.experimentIds = other.experimentIds;
        }

        return result;
    }

    public AppConfigBuilder withAttribute(String attribute) {
        if (attribute != null) {
            // The map is copied before the put, so the map shared with the cloned or merged config
            // is never modified. A null attribute leaves variables untouched.
            Map<String, String> attrs = new HashMap<String, String>(variables);
            attrs.put(attributeKey, attribute);
            variables = attrs;
        }
        return this;
    }

    /**
     * Passes the current references through. withAttribute swaps in a fresh map rather than
     * editing the old one, so a config built earlier keeps its variables.
     */
    public AppConfig build() {
        return new AppConfig(sessionTimeout, pollInterval, retryInterval, maxAge, enabledKeys, disabledKeys, sampleKeys,
                forcedKeys, variables, experimentIds);
    }

}
