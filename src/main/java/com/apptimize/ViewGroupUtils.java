package com.apptimize;

import android.annotation.SuppressLint;
import android.view.ViewGroup;

class ViewGroupUtils {

    /**
     * Returns whether the given group clips its children.
     */
    @SuppressLint("NewApi")
    public static boolean canClipChildren(ViewGroup viewGroup) {
        return viewGroup.getClipChildren();
    }
}
