/*
 * Holds a key and a value as a BaseRecord. It is built either from two strings or from a
 * JSONObject and is written back to JSON through fillJson, which writeJson also uses. When
 * ControlState.mode is nonzero, the JSON constructor discards what it read, leaving both fields
 * null. toString calls prepare() before building its text from the base record and both fields.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class NamedValue extends BaseRecord {

    private final String value;
    private final String key;

    public NamedValue(final String key, final String value) {
        // There is no JSON source here, so the base record is built from null.
        super(null);
        this.key = key;
        this.value = value;
    }

    public NamedValue(final JSONObject json) throws JSONException {
        super(json);

        String key = null;
        String value = null;
        // A null object leaves both fields null instead of failing.
        if (json != null) {
            // getString throws JSONException when a field is absent, and the exception propagates
            // out of the constructor.
            key = json.getString(NamedValue.strings[1]);
            value = json.getString(NamedValue.strings[0]);
            // With a nonzero mode, both strings just read are dropped and the record keeps null
            // for each.
            if (ControlState.mode != 0) {
                key = null;
                value = null;
            }
        }
        this.key = key;
        this.value = value;
    }

    @Override
    public void fillJson(final JSONObject json) {
        super.fillJson(json);
        try {
            json.put(NamedValue.strings[2], this.key);
            json.put(NamedValue.strings[3], this.value);
        } catch (JSONException e) {
            // The override cannot declare the checked JSONException, so it is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void writeJson(final JSONObject jsonObject) {
        // This delegates to fillJson, so a subclass that overrides fillJson changes both outputs.
        fillJson(jsonObject);
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        prepare();
        // Null fields are replaced by fallback strings so that the concatenation never shows null.
        return super.toString() + strings[4] + (value == null ? strings[5] : value) + strings[6] + (key == null ? strings[7] : key);
    }

    private static final String[] strings;

    static {
        strings = new String[]{decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};
    }

    /**
     * Each character is XOR-ed with a key that repeats every five characters.
     */
    private static String decode(final String encoded) {
        // Uses the same five-key XOR cycle as the other decoders, with its own key values.
        final char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            final int key;
            switch (index % 5) {
                case 0: {
                    key = 107;
                    break;
                }
                case 1: {
                    key = 81;
                    break;
                }
                case 2: {
                    key = 52;
                    break;
                }
                case 3: {
                    key = 32;
                    break;
                }
                default: {
                    key = 85;
                    break;
                }
            }
            chars[index] = (char) (chars[index] ^ key);
            ++index;
        }
        return new String(chars).intern();
    }
}
