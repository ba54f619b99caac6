/*
 * Wraps a BitmapDrawable and an optional DrawableState. toJson describes the image by its type,
 * plus its URI when the resolver can name one. toDrawable rebuilds a drawable with the state
 * applied.
 */
package com.apptimize;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

/** A bitmap, named by the URI it was loaded from when that is known. */
public class BitmapImage extends ImageLike {
    static final String TYPE = "bitmap";
    static final String KEY_URI = "uri";

    private final DrawableState state;
    private final BitmapDrawable drawable;

    public BitmapImage(DrawableState state, BitmapDrawable drawable) {
        this.state = state;
        this.drawable = drawable;
    }

    @Override
    public JSONObject toJson(ImageResolver resolver) throws JSONException {
        JSONObject json = new JSONObject().put(KEY_TYPE, TYPE);
        // With no resolver, or no URI known for the drawable, the uri key is left out.
        URI uri = resolver == null ? null : resolver.getUri(drawable);
        if (uri != null) {
            json.put(KEY_URI, uri.toString());
        }
        return json;
    }

    @Override
    public Drawable toDrawable(ImageResolver resolver) {
        // newDrawable gives a separate instance, so applying the state does not alter the wrapped
        // drawable. Without a constant state the wrapped drawable itself is used.
        Drawable copy = drawable.getConstantState() == null ? drawable : drawable.getConstantState().newDrawable();
        return state == null ? copy : state.applyTo(copy);
    }
}
