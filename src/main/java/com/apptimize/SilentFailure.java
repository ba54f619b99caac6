/*
 * Property exception for an unsupported drawable; the message names the drawable's class, or null
 * when no drawable is given.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

/**
 * A drawable of a class that cannot be modelled; not logged unless debugging.
 */
public class SilentFailure extends PropertyException {
    public SilentFailure(Drawable unsupported) {
        super("Unsupported drawable: " + (unsupported == null ? null : unsupported.getClass().getName()));
    }
}
