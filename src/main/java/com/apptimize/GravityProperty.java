/*
 * Base for TextView gravity accessors: two shared instances, one per axis, and a helper that
 * replaces only the bits under a mask.
 */
package com.apptimize;

import android.widget.TextView;

public abstract class GravityProperty implements PropertyAccessor<Integer, TextView> {

    public static final GravityProperty HORIZONTAL = new HorizontalGravityProperty();
    public static final GravityProperty VERTICAL = new VerticalGravityProperty();

    /**
     * Bits outside the mask keep their old values.
     */
    static void setGravityBits(TextView textView, int newGravityBits, int gravityMask) {
        // clear any old bits
        int gravity = textView.getGravity() & ~gravityMask;
        // set the new bits
        gravity |= newGravityBits & gravityMask;
        textView.setGravity(gravity);
    }
}
