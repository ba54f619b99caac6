/*
 * Checks numbers against the integer values of a JSON object: toTarget accepts a number only if
 * some value in the object equals it, and toSource hands integers back unchanged. Keys play no
 * part in the match; only values count.
 */
package com.apptimize;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Accepts only numbers that appear as integer values in the given JSON object.
 */
public class JsonIntMapper implements PropertyConverter<Number, Integer> {

    public JsonIntMapper(JSONObject json) {
        this.json = json;
    }

    @Override
    public Number toSource(Integer value) {
        return value;
    }

    @Override
    public Integer toTarget(Number num) throws JSONException {
        // Scans every key in turn, and the first value equal to the truncated number wins, so 2.7
        // matches a value of 2 and returns 2. getInt throws JSONException on a value it can't read
        // as an int, ending the scan, and an empty object always reaches the throw.
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String name = it.next();
            if (json.getInt(name) == num.intValue()) {
                return num.intValue();
            }
        }
        throw new JSONException(String.format(errorFormat, num.intValue(), json));
    }

    @Override
    public Class<Number> getType() {
        return Number.class;
    }

    @Override
    public Class<Integer> getValueClass() {
        return Integer.class;
    }

    private JSONObject json;

    private static final String errorFormat = decode("");

    // Strings are kept XOR-encoded and decoded when the class is loaded.
    private static String decode(String encoded) {
        // Each char is XORed with a key chosen by its index modulo 5 from five fixed keys.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 4;
                    break;
                case 1:
                    key = 2;
                    break;
                case 2:
                    key = 34;
                    break;
                case 3:
                    key = 54;
                    break;
                default:
                    key = 35;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
