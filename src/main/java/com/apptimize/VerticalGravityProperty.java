/*
 * Binds the vertical part of a TextView's gravity. Reads mask the view's gravity with
 * Gravity.VERTICAL_GRAVITY_MASK. Writes pass the value and the same mask to
 * GravityProperty.setGravityBits. The setter is found by reflection under a name decoded once,
 * when the class loads.
 */
package com.apptimize;

import android.view.Gravity;
import android.widget.TextView;

import java.lang.reflect.Method;

/**
 * Vertical gravity of a TextView.
 */
class VerticalGravityProperty extends GravityProperty {
    private static final String gravitySetterName = decode("");
    VerticalGravityProperty() { }

    // Strings are kept XOR-encoded and decoded when the class is loaded.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Each character is XORed with one of five keys chosen by its index modulo 5, so index
            // 7 uses the key of case 2; intern() makes equal decoded strings share one instance.
            switch (i % 5) {
                case 0:
                    key = 112;
                    break;
                case 1:
                    key = 71;
                    break;
                case 2:
                    key = 43;
                    break;
                case 3:
                    key = 104;
                    break;
                default:
                    key = 37;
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
        return TextView.class.getMethod(gravitySetterName, int.class);
    }

    @Override
    public void setValue(TextView view, Integer gravity) {
        GravityProperty.setGravityBits(view, gravity.intValue(), Gravity.VERTICAL_GRAVITY_MASK);
    }

    @Override
    public Integer getValue(TextView view) {
        return view.getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
    }
}
