/*
 * Holds one variant's hash sources, option and setting item lists, and nested rules, parsed from
 * JSON and written back with toJson. computeBucket places a user in one of 2^30 buckets: each
 * source's bytes are digested separately, and the inner digests are fed in order into an outer
 * digest whose last four bytes form the bucket. The class also acts as a node in a condition tree:
 * it hands itself to a NodeVisitor in matches and exposes its rules as children.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VariantConfig implements ConfigNode, ConditionNode {

    private static final String tag = VariantConfig.class.getSimpleName();

    private final List<HashSource> sources;
    private final ItemLists options;
    private final ConfigSettings settings;
    private final List<ConfigRule> rules;

    /**
     * The lists are wrapped as read-only views. fromJson passes lists it builds fresh and never
     * keeps, so nothing else can change them afterwards.
     */
    private VariantConfig(List<HashSource> sources, ItemLists options, ConfigSettings settings, List<ConfigRule> rules) {
        this.sources = Collections.unmodifiableList(sources);
        this.options = options;
        this.settings = settings;
        this.rules = Collections.unmodifiableList(rules);
    }

    /**
     * A missing sources or rules array gives an empty list. An element that is not a JSON object
     * makes getJSONObject throw JSONException. Source order is kept, and that order determines the
     * bucket hash.
     */
    public static VariantConfig fromJson(JSONObject json, ActionQueue context) throws JSONException {
        List<HashSource> sources = new ArrayList<HashSource>();
        JSONArray jsonSources = json.optJSONArray(strings[8]);

        if (jsonSources != null) {
            for(int i = 0; i < jsonSources.length(); ++i) {
                sources.add(HashSource.fromJson(jsonSources.getJSONObject(i)));
            }
        }

        ItemLists options = ItemLists.fromJson(json, context);
        ConfigSettings settings = ConfigSettings.fromJson(json, context);
        List<ConfigRule> rules = new ArrayList<ConfigRule>();
        JSONArray jsonRules = json.optJSONArray(strings[7]);

        if (jsonRules != null) {
            for(int i = 0; i < jsonRules.length(); ++i) {
                rules.add(ConfigRule.fromJson(jsonRules.getJSONObject(i), context));
            }
        }

        return new VariantConfig(sources, options, settings, rules);
    }

    /**
     * @return JSONObject representation of this VariantConfig
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // Empty lists leave their key out entirely, which fromJson reads back as empty. Any
        // JSONException is rethrown unchecked, so callers need not handle it.
        try {

        if (!sources.isEmpty()) {
            JSONArray jsonSources = new JSONArray();

            for ( HashSource source : sources ) {
                jsonSources.put(source.toJson());
            }

            json.put(strings[1], jsonSources);
        }

        options.addToJson(json);
        settings.addToJson(json);

        if (!rules.isEmpty()) {
            JSONArray jsonRules = new JSONArray();

            for ( ConfigRule r : rules ) {
                jsonRules.put(r.toJson());
            }

            json.put(strings[0], jsonRules);
        }

        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    /**
     * Computes 30-bit bucket associated with given user id & context string.
     *
     * @param uniqueId Unique identifier for a given user
     * @param context Context tracked by a user
     * @return 30-bit bucket, if bucket could be computed.
     */
    public Integer computeBucket(String uniqueId, String context) {
        // With no sources there is nothing to hash, so the bucket is undefined and null is
        // returned.
        if (this.sources.isEmpty()) {
            SdkLog.debugForced(tag, strings[16]);
            return null;
        }
        try {
            Integer result = null;

            // Compute the hash
            MessageDigest digest = null;
            digest = MessageDigest.getInstance(strings[15]);

            String logString = "";
            // A non-null context replaces the user id with a fixed label and the context's encoded
            // bytes. Otherwise the id is parsed as hex, and a non-hex or odd-length id throws
            // IllegalArgumentException, which makes the method return null.
            if (context != null)
            {
                logString = this.hashSources(strings[12], context.getBytes(strings[13]), digest);
            }
            else
            {
                logString = this.hashSources(uniqueId, hexToBytes(uniqueId), digest);
            }

            // The digest method also resets the hash state
            byte[] hash = digest.digest();

            // Read the hash as a big-endian integer
            int index = hash.length - 4;
            // Each byte is masked with 0xFF before shifting, so a negative byte does not
            // sign-extend. A top byte at or above 0x80 still makes the int negative.
            result = (hash[index + 3] & 0xFF) << 0
                | (hash[index + 2] & 0xFF) << 8
                | (hash[index + 1] & 0xFF) << 16
                | (hash[index] & 0xFF) << 24;

            // Apply the 30-bit bucket mask
            result = result & 0x3fffffff;

            SdkLog.debugForced(tag, strings[19] + logString + strings[11] + result);
            return result;
        } catch (NoSuchAlgorithmException e) {
            SdkLog.error(tag, strings[17], e);
            return null;
        } catch (UnsupportedEncodingException e) {
            SdkLog.error(tag, strings[18], e);
            return null;
        } catch (IllegalArgumentException e) {
            SdkLog.debugForced(tag, strings[14] + e.getMessage());
            return null;
        } catch (BucketException e) {
            SdkLog.debugForced(tag, strings[20] + e.getMessage());
            return null;
        }
    }

    /**
     * sourceDigest is reused across sources because digest() resets it, so each inner hash covers
     * only that source's bytes. With sources [seed, userId], the outer digest receives H(seed
     * bytes) followed by H(id bytes), so reordering the sources changes the bucket.
     */
    private String hashSources(String uniqueId, byte[] uniqueIdBytes, MessageDigest digest)
            throws NoSuchAlgorithmException, UnsupportedEncodingException, BucketException {

        // Each source feeds the digest of its bytes into the combined digest
        String logString = "";
        MessageDigest sourceDigest = null;
        sourceDigest = MessageDigest.getInstance(strings[6]);
        for (HashSource source : this.sources) {
            if (source instanceof SeedHashSource) {
                String seed = ((SeedHashSource) source).getValue();
                sourceDigest.update(seed.getBytes(strings[4]));
                digest.update(sourceDigest.digest());
                logString = logString + seed + strings[5];
            } else if (source instanceof UserIdHashSource) {
                sourceDigest.update(uniqueIdBytes);
                digest.update(sourceDigest.digest());
                logString = logString + uniqueId + strings[2];
            } else {
                // An unsupported source type aborts hashing. The outer digest is local to
                // computeBucket, so its partial state is discarded there.
                throw new BucketException(strings[3] + source);
            }
        }

        return logString;
    }

    /**
     * The id must be non-null; a null id throws NullPointerException here, and computeBucket does
     * not catch it. Example: "0aFF" yields the two bytes 0x0A and 0xFF.
     */
    private static byte[] hexToBytes(String uniqueId) {
        uniqueId = uniqueId.replace("", "");

        int l = uniqueId.length();
        if (l % 2 != 0) {
            throw new IllegalArgumentException(strings[10] + uniqueId);
        }
        byte[] r = new byte[l / 2];
        for (int i = 0; i < l; i += 2) {
            int c1 = hexDigit(uniqueId.charAt(i));
            int c2 = hexDigit(uniqueId.charAt(i + 1));
            if (c1 == -1 || c2 == -1) {
                throw new IllegalArgumentException(strings[9] + uniqueId);
            }
            // The largest pair, 15 * 16 + 15 = 255, wraps to -1 in a signed byte, but the bit
            // pattern stays 0xFF.
            r[i / 2] = (byte) (c1 * 16 + c2);
        }
        return r;
    }


    private static int hexDigit(char c) {
        // Character.digit with radix 16 accepts both upper and lower case a to f, and returns -1
        // for any other char, which triggers the exception above.
        return Character.digit(c, 16);
    }

    @Override
    public List<Feature> getFeatures() {
        // Features come from the option item lists, while getExperiments draws from the settings.
        return options.getAllItems();
    }

    @Override
    public List<Feature> getExperiments() {
        return settings.getAllItems();
    }

    @Override
    public boolean matches(NodeVisitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<ConditionNode> getChildren() {
        // Copies the rules into a new list on every call, so callers get an unmodifiable snapshot
        // typed as condition nodes.
        return Collections.<ConditionNode>unmodifiableList(new ArrayList<ConfigRule>(rules));
    }


    /**
     * Built once when the class loads, with every entry passed through decode.
     */
    private static final String[] strings = {
        /* 0 */ decode(""),
        /* 1 */ decode(""),
        /* 2 */ decode(""),
        /* 3 */ decode(""),
        /* 4 */ decode(""),
        /* 5 */ decode(""),
        /* 6 */ decode(""),
        /* 7 */ decode(""),
        /* 8 */ decode(""),
        /* 9 */ decode(""),
        /* 10 */ decode(""),
        /* 11 */ decode(""),
        /* 12 */ decode(""),
        /* 13 */ decode(""),
        /* 14 */ decode(""),
        /* 15 */ decode(""),
        /* 16 */ decode(""),
        /* 17 */ decode(""),
        /* 18 */ decode(""),
        /* 19 */ decode(""),
        /* 20 */ decode("")
    };

    // Reverses the repeating five-value XOR applied to the stored strings
    private static String decode(String encoded) {
        // Uses the same position-based scheme with this class's own five key values, and interns
        // the result.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 24;
                    break;
                case 1:
                    key = 10;
                    break;
                case 2:
                    key = 125;
                    break;
                case 3:
                    key = 108;
                    break;
                default:
                    key = 112;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
