/*
 * Subclasses convert one image value both ways, using the resolver to map between URIs and loaded
 * drawables; KEY_TYPE is a JSON key name they share.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A model of a view's image property, independent of the drawable's class: it is written as
 * JSON for the editor and turned back into a drawable when a change sets it.
 */
public abstract class ImageLike {
    static final String KEY_TYPE = "type";

    public abstract JSONObject toJson(ImageResolver resolver) throws JSONException;

    public abstract Drawable toDrawable(ImageResolver resolver);
}
