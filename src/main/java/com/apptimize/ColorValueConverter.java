/*
 * Converts between packed Android color ints and their parts: create builds an opaque color from
 * red, green and blue, and toComponents returns red, green, blue and alpha in that order.
 */
package com.apptimize;

import android.graphics.Color;

public class ColorValueConverter extends ValueConverter<Integer> {

    @Override
    protected Integer create(int r, int g, int b) {
        return Color.rgb(r, g, b);
    }

    @Override
    protected int[] toComponents(Integer value) {
        final int r = Color.red(value);
        final int g = Color.green(value);
        final int b = Color.blue(value);
        final int a = Color.alpha(value);

        return new int[] { r, g, b, a };
    }

    @Override
    public Class<Integer> getValueClass() {
        return Integer.class;
    }
}
