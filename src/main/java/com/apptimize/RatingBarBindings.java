/*
 * Registers four RatingBar properties with a PropertyRegistry. Each is a ViewBinding made from a
 * name in strings, a JSON value type, a converter and a reflective accessor on RatingBar. Two are
 * registered with registerAndHook. The other two use register followed by attachByName, which
 * links each to a further named member with an int parameter type.
 */
package com.apptimize;

import android.widget.RatingBar;

public class RatingBarBindings {
    /**
     * Names used by the bindings, filled once by the static block. Bindings look them up by index,
     * so reordering the entries there changes which name each binding receives.
     */
    private static final String[] strings;

    public static void bindRatingBar(PropertyRegistry registry) {
        // JSON number property read and written as a primitive int through NumberIntegerConverter.
        registry.registerAndHook(ViewBinding.create(strings[3], JsonValueType.NUMBER, new NumberIntegerConverter(), ReflectionUtils.accessor(RatingBar.class, Integer.TYPE, strings[11])));
        // Float number property linked by name to another member that takes an int; the next line
        // follows the same pattern with different names.
        registry.register(ViewBinding.create(strings[1], JsonValueType.NUMBER, new FloatConverter(), ReflectionUtils.accessor(RatingBar.class, Float.TYPE, strings[6]))).attachByName(registry, strings[9], Integer.TYPE);
        registry.register(ViewBinding.create(strings[5], JsonValueType.NUMBER, new FloatConverter(), ReflectionUtils.accessor(RatingBar.class, Float.TYPE, strings[10]))).attachByName(registry, strings[4], Integer.TYPE);
        // Boolean property whose accessor receives three names, with an identity converter for
        // Boolean.
        registry.registerAndHook(ViewBinding.create(strings[7], JsonValueType.BOOLEAN, IdentityConverter.of(Boolean.class), ReflectionUtils.accessor(RatingBar.class, Boolean.TYPE, strings[2], strings[8], strings[0])));
    }

    static {
        // Each entry is XOR-decoded with a repeating five-value key.
        String[] values = new String[12];
        for (int index = 0; index < values.length; index++) {
            char[] chars = "".toCharArray();
            for (int position = 0; position < chars.length; position++) {
                int key;
                switch (position % 5) {
                    case 0:
                        key = 27;
                        break;
                    case 1:
                        key = 65;
                        break;
                    case 2:
                        key = 53;
                        break;
                    case 3:
                        key = 103;
                        break;
                    default:
                        key = 91;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
            }
            values[index] = new String(chars).intern();
        }
        strings = values;
    }
}
