package com.apptimize;

import android.widget.TextView;

public abstract class GravityProperty implements PropertyAccessor<Integer, TextView> {

    public static final GravityProperty HORIZONTAL = new HorizontalGravityProperty();
    public static final GravityProperty VERTICAL = new VerticalGravityProperty();

    static void setGravityBits(TextView textView, int newGravityBits, int oldGravityMask) {
        // clear any old bits
        int gravity = textView.getGravity() & ~oldGravityMask;
        // set the new bits
        gravity |= newGravityBits & oldGravityMask;
        textView.setGravity(gravity);
    }
}
