/*
 * Hash source built from one seed string, read from and written to JSON under three keys that are
 * decoded once at class load. fromJsonIfTagged builds an instance only when the tag field holds
 * this type's tag, and toJson writes that same tag back, so JSON written here reads back as a
 * SeedHashSource with the same value.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class SeedHashSource extends HashSource {

    private static final String[] keys;

    static {
        keys = new String[]{
                decode(""),
                decode(""),
                decode(""),
        };
    }

    /**
     * XOR-decodes an encoded string literal with a repeating five-value mask.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The mask repeats with period five: position 7 takes mask 44 (7 % 5 = 2), and
            // position 5 takes 84 again, like position 0. XOR with the same mask undoes itself.
            switch (i % 5) {
                case 0:
                    mask = 84;
                    break;
                case 1:
                    mask = 78;
                    break;
                case 2:
                    mask = 44;
                    break;
                case 3:
                    mask = 92;
                    break;
                default:
                    mask = 18;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    private String value;

    /**
     * @param value the seed string
     */
    private SeedHashSource(String value) {
        this.value = value;
    }

    /**
     * @return the hash source described by the JSON, or {@code null} if it does not carry this type's tag
     */
    static SeedHashSource fromJsonIfTagged(JSONObject json) throws JSONException {
        // optString with a null fallback gives null when the tag key is absent, and equals(null)
        // is false, so untagged JSON returns null instead of throwing.
        if (!keys[0].equals(json.optString(keys[2], null))) {
            return null;
        }
        // getString throws JSONException when the value key is missing.
        return new SeedHashSource(json.getString(keys[1]));
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put(keys[2], keys[0]);
            json.put(keys[1], this.value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }

        return json;
    }

    public String getValue() {
        return value;
    }

}
