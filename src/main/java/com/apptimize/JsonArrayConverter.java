/*
 * Parses the whole string as one JSON array; malformed text throws JSONException.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Reads a stored string as a JSON array.
 */
class JsonArrayConverter implements Converter<JSONArray> {
    @Override
    public JSONArray convert(String value) throws JSONException {
        return new JSONArray(value);
    }
}
