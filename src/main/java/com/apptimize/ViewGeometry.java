/*
 * Static helpers that read a view's rounded translation and its shown state.
 */
package com.apptimize;

import android.graphics.Point;
import android.view.View;

/**
 * Geometry of a view for the editor's hierarchy dump.
 */
final class ViewGeometry {

    private ViewGeometry() {
    }

    /** The offset the view is drawn at beyond its layout position (its translation). */
    static Point getOffset(View view) {
        // Math.round rounds halves up, so a translation of 2.5 gives 3 and -2.5 gives -2.
        return new Point(Math.round(view.getTranslationX()), Math.round(view.getTranslationY()));
    }

    /** Whether the view is shown on screen. */
    static Object isShown(View view) {
        return view.isShown();
    }
}
