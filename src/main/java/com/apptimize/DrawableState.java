/*
 * of captures alpha, level and a copy of the bounds from a drawable. unwrap walks through
 * DrawableWrapper layers to the innermost drawable. applyTo writes the captured values onto
 * another drawable, so one rebuilt from the content takes on the original's alpha, level and
 * bounds.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;
import android.os.Build;

/**
 * The attributes of a drawable that its content does not carry (alpha, level, bounds), so that
 * an equivalent drawable can be rebuilt from an {@link ImageLike}.
 */
final class DrawableState {
    private final int alpha;
    private final int level;
    private final android.graphics.Rect bounds;

    private DrawableState(int alpha, int level, android.graphics.Rect bounds) {
        this.alpha = alpha;
        this.level = level;
        this.bounds = bounds;
    }

    static DrawableState of(Drawable drawable) {
        // Drawable.getAlpha exists from API 19; earlier platforms record 255, which is fully
        // opaque.
        int alpha = Build.VERSION.SDK_INT >= 19 ? drawable.getAlpha() : 255;
        // copyBounds returns a new Rect, so later changes to the drawable's bounds do not alter
        // this record.
        return new DrawableState(alpha, drawable.getLevel(), drawable.copyBounds());
    }

    /** Strips wrapper drawables to reach the drawable with the content. */
    static Drawable unwrap(Drawable drawable) {
        Drawable current = drawable;
        // DrawableWrapper exists from API 23; a wrapper with no inner drawable ends the walk, so a
        // non-null input never yields null.
        while (Build.VERSION.SDK_INT >= 23 && current instanceof DrawableWrapper
                && ((DrawableWrapper) current).getDrawable() != null) {
            current = ((DrawableWrapper) current).getDrawable();
        }
        return current;
    }

    /** Gives the drawable the recorded attributes. */
    Drawable applyTo(Drawable drawable) {
        // A null drawable is returned as it is.
        if (drawable != null) {
            drawable.setAlpha(alpha);
            drawable.setLevel(level);
            // Empty recorded bounds are not applied, so the target keeps its own bounds.
            if (!bounds.isEmpty()) {
                drawable.setBounds(bounds);
            }
        }
        return drawable;
    }
}
