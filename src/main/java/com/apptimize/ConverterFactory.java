/*
 * Converts JSON image descriptions to drawables and back. `create` wraps the resolver in an
 * `ImageConverter`. Its `toTarget` parses the JSON through `toImage` and renders the resulting
 * model with that same resolver. `toImage` branches on the type string and recurses for state
 * lists. `toSource` wraps a drawable and serializes it using the resolver.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the converter of image values: a JSON image description (see {@link ImageLike} and its
 * subclasses) becomes a drawable, the URIs of bitmaps being resolved through the given resolver.
 */
final class ConverterFactory {

    private ConverterFactory() {
    }

    static PropertyConverter<JSONObject, Drawable> create(ImageResolver resolver) {
        return new ImageConverter(resolver);
    }

    /** The image model of a JSON description; bitmaps are looked up through the resolver. */
    static ImageLike toImage(JSONObject json, ImageResolver resolver) throws JSONException {
        String type = json.getString(ImageLike.KEY_TYPE);
        if (type.equals(EmptyImage.TYPE)) {
            return new EmptyImage();
        }
        if (type.equals(ColorImage.TYPE)) {
            return new ColorImage(null, json.getInt(ColorImage.KEY_COLOR));
        }
        if (type.equals(BitmapImage.TYPE)) {
            URI uri;
            try {
                uri = new URI(json.getString(BitmapImage.KEY_URI));
            } catch (URISyntaxException e) {
                throw new JSONException("Bad image URI: " + e.getMessage());
            }
            Drawable drawable = resolver.getDrawable(uri);
            // A bitmap the resolver cannot supply yields an empty image instead of an error, so
            // one missing file does not fail the whole description.
            if (drawable == null) {
                return new EmptyImage();
            }
            return DrawableWrappers.wrap(drawable);
        }
        // Each state entry pairs an int array of states with a nested image description, parsed by
        // recursion; a nested unknown type throws and aborts the whole list.
        if (type.equals(StateListImage.TYPE)) {
            JSONArray states = json.getJSONArray(StateListImage.KEY_STATES);
            List<StateListImage.StateEntry> entries = new ArrayList<StateListImage.StateEntry>();
            for (int i = 0; i < states.length(); i++) {
                JSONObject state = states.getJSONObject(i);
                JSONArray set = state.getJSONArray(StateListImage.KEY_STATE_SET);
                int[] stateSet = new int[set.length()];
                for (int j = 0; j < stateSet.length; j++) {
                    stateSet[j] = set.getInt(j);
                }
                entries.add(new StateListImage.StateEntry(stateSet,
                        toImage(state.getJSONObject(StateListImage.KEY_IMAGE), resolver)));
            }
            return new StateListImage(entries);
        }
        // Any type string other than the four handled above is rejected.
        throw new JSONException("Unknown image type: " + type);
    }

    private static final class ImageConverter implements PropertyConverter<JSONObject, Drawable> {
        private final ImageResolver resolver;

        ImageConverter(ImageResolver resolver) {
            this.resolver = resolver;
        }

        @Override
        public Drawable toTarget(JSONObject value) throws JSONException {
            return toImage(value, resolver).toDrawable(resolver);
        }

        @Override
        public JSONObject toSource(Drawable value) throws JSONException {
            return DrawableWrappers.wrap(value).toJson(resolver);
        }

        @Override
        public Class<JSONObject> getType() {
            return JSONObject.class;
        }

        @Override
        public Class<Drawable> getValueClass() {
            return Drawable.class;
        }
    }
}
