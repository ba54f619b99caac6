/*
 * Converts enum constants to their ordinals and back, with Integer.MAX_VALUE standing for null.
 * The constructor fills an ordinal-to-constant map once from the enum class, and toTarget looks
 * numbers up in it, raising JSONException for a number with no constant.
 */
package com.apptimize;

import java.util.HashMap;

import org.json.JSONException;

/**
 * Provides conversion from enum values to numbers and back.
 */
public class EnumMapper<T extends Enum<?>> implements PropertyConverter<Number, T> {

    public EnumMapper(Class<T> clazz) {
        enumClass = clazz;

        // Keys are ordinals, so for an enum A, B, C the map holds 0 to A, 1 to B and 2 to C.
        for (T val : clazz.getEnumConstants()) {
            valueMap.put(val.ordinal(), val);
        }
    }

    @Override
    public Number toSource(T value) {
        if (value == null) {
            return Integer.MAX_VALUE;
        } else {
            return value.ordinal();
        }
    }

    @Override
    public T toTarget(Number num) throws JSONException {
        // Number.equals also compares type, so only an Integer MAX_VALUE means null; a Long of
        // that value goes on to the lookup, finds no ordinal and throws.
        if (num.equals(Integer.MAX_VALUE)) {
            return null;
        } else if (valueMap.containsKey(num.intValue())) {
            return valueMap.get(num.intValue());
        } else {
            throw new JSONException(String.format(errorFormat, enumClass, num.intValue()));
        }
    }

    @Override
    public Class<Number> getType() {
        return Number.class;
    }

    @Override
    public Class<T> getValueClass() {
        return enumClass;
    }

    private Class<T> enumClass;
    private HashMap<Integer, T> valueMap = new HashMap<Integer, T>();

    private static final String errorFormat = decode("");

    // Strings are kept XOR-encoded and decoded when the class is loaded.
    private static String decode(String encoded) {
        // Each char is XORed with one of five fixed keys picked by its index modulo 5, so running
        // the result through again restores the input.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 22;
                    break;
                case 1:
                    key = 52;
                    break;
                case 2:
                    key = 2;
                    break;
                case 3:
                    key = 92;
                    break;
                default:
                    key = 68;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
