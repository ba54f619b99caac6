package com.apptimize;

import org.json.JSONException;

/**
 * One persisted setting bound to a field of its owner.
 */
public interface StoredValue<T> {
    /** The key the value is stored under. */
    String getKey();

    /** The current value of the owner's field, to be stored. */
    T getValue() throws JSONException;

    /** Puts a stored value (null when nothing was stored) back into the owner's field. */
    void setValue(T value) throws JSONException;

    /** True when nothing should be stored (the stored key is then removed). */
    boolean isUnset();
}
