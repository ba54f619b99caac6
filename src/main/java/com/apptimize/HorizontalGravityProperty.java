/*
 * Reads and writes the horizontal part of a TextView's gravity, keeping vertical bits: setValue
 * masks the new value through the shared helper and getValue masks the current one. findMethod
 * looks up a public TextView method taking one int, by a name held in a static string.
 */
package com.apptimize;

import android.view.Gravity;
import android.widget.TextView;

import java.lang.reflect.Method;

class HorizontalGravityProperty extends GravityProperty {

    private static final String gravitySetterName = decode("");

    HorizontalGravityProperty() {}

    /**
     * Decodes an obfuscated string literal.
     */
    private static String decode(String s) {
        // Each character is XORed with a key picked by its index modulo 5, and the result is
        // interned.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 15;
                    break;
                case 1:
                    key = 94;
                    break;
                case 2:
                    key = 93;
                    break;
                case 3:
                    key = 26;
                    break;
                default:
                    key = 53;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public Class<TextView> getViewClass() {
        return TextView.class;
    }

    @Override
    public Method findMethod() throws NoSuchMethodException {
        // Throws NoSuchMethodException when no public method of that name takes an int.
        return TextView.class.getMethod(gravitySetterName, int.class);
    }

    @Override
    public void setValue(TextView textView, Integer gravity) {
        setGravityBits(textView, gravity, Gravity.HORIZONTAL_GRAVITY_MASK);
    }

    @Override
    public Integer getValue(TextView textView) {
        return textView.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
    }
}
