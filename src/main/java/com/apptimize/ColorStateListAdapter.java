/*
 * Converts between ColorStateList values and integer color components: create builds a
 * single-color list from red, green and blue, and toComponents reads back the list's default
 * color.
 */
package com.apptimize;

import android.content.res.ColorStateList;
import android.graphics.Color;

public class ColorStateListAdapter extends ValueConverter<ColorStateList> {
    @Override
    protected ColorStateList create(int r, int g, int b)
    {
        // Color.rgb sets alpha to 255, so the result is always opaque.
        return ColorStateList.valueOf(Color.rgb(r, g, b));
    }

    @Override
    protected int[] toComponents(ColorStateList value)
    {
        int count = FlowCounter.count;
        //Use the default color within the ColorStateList.
        int defaultColor = value.getDefaultColor();
        // The order is red, green, blue, alpha, while create takes no alpha component.
        int[] rgba = new int[] { Color.red(defaultColor), Color.green(defaultColor), Color.blue(defaultColor), Color.alpha(defaultColor) };
        if (SdkTask.counting) {
            count++;
            FlowCounter.count = count;
        }
        return rgba;
    }

    @Override
    public Class<ColorStateList> getValueClass() {
        return ColorStateList.class;
    }
}
