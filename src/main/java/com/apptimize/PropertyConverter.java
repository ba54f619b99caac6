package com.apptimize;

import org.json.JSONException;

/**
 * Two-way converter between the JSON-side value of a property ({@code S}) and the
 * property's own type ({@code T}).
 */
public interface PropertyConverter<S, T> {
    /** JSON-side value to property value. */
    T toTarget(S value) throws JSONException;

    /** Property value to JSON-side value. */
    S toSource(T value) throws JSONException;

    /** Class of the JSON-side value. */
    Class<? extends S> getType();

    /** Class of the property value. */
    Class<? extends T> getValueClass();
}
