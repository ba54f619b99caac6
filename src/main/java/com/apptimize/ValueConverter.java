/*
 * Subclasses supply construction from red, green and blue and the split back into components; this
 * class maps those to and from JSON arrays.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Colour converter: the JSON side is an array {@code [r, g, b, a]}; alpha is read
 * out but not used when writing.
 */
public abstract class ValueConverter<T> implements PropertyConverter<JSONArray, T> {

    protected abstract T create(int r, int g, int b);

    protected abstract int[] toComponents(T value);

    @Override
    public abstract Class<T> getValueClass();

    @Override
    public T toTarget(JSONArray rgba) throws JSONException {
        // Only indexes 0 to 2 are read; a shorter array throws JSONException, and any further
        // elements are ignored.
        return create(rgba.getInt(0), rgba.getInt(1), rgba.getInt(2));
    }

    @Override
    public JSONArray toSource(T value) {
        if (value == null) {
            return null;
        }
        JSONArray result = new JSONArray();
        // One element is added per component, in toComponents order; for example, components 255,
        // 0, 0 become [255, 0, 0], and a null value gives null.
        for (int component : toComponents(value)) {
            result.put(component);
        }
        return result;
    }

    @Override
    public Class<JSONArray> getType() {
        return JSONArray.class;
    }
}
