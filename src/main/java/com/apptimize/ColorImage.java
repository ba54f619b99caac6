/*
 * Models a solid colour as an image. It serialises to a type tag plus the colour int, and becomes
 * a ColorDrawable, with the optional drawable state applied when one was given.
 */
package com.apptimize;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import org.json.JSONException;
import org.json.JSONObject;

/** A plain colour. */
public class ColorImage extends ImageLike {
    static final String TYPE = "color";
    static final String KEY_COLOR = "color";

    private final DrawableState state;
    /**
     * Stored as packed ARGB; opaque red 0xFFFF0000 is written to JSON as the int -65536.
     */
    private final int color;

    public ColorImage(DrawableState state, int color) {
        this.state = state;
        this.color = color;
    }

    @Override
    public JSONObject toJson(ImageResolver resolver) throws JSONException {
        // The drawable state is not part of the JSON; ConverterFactory rebuilds colour images with
        // a null state.
        return new JSONObject().put(KEY_TYPE, TYPE).put(KEY_COLOR, color);
    }

    @Override
    public Drawable toDrawable(ImageResolver resolver) {
        Drawable drawable = new ColorDrawable(color);
        return state == null ? drawable : state.applyTo(drawable);
    }
}
