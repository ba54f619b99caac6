/*
 * Stands for no image: it serialises as a JSON object that carries only the type "none" and yields
 * no drawable.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

import org.json.JSONException;
import org.json.JSONObject;

/** No drawable. */
public class EmptyImage extends ImageLike {
    static final String TYPE = "none";

    public EmptyImage() {
    }

    @Override
    public JSONObject toJson(ImageResolver resolver) throws JSONException {
        return new JSONObject().put(KEY_TYPE, TYPE);
    }

    @Override
    public Drawable toDrawable(ImageResolver resolver) {
        // Always null, whatever the resolver.
        return null;
    }
}
