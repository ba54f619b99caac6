/*
 * Parses the whole string as one JSON object; malformed text throws JSONException.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a stored string as a JSON object.
 */
class JsonObjectConverter implements Converter<JSONObject> {
    @Override
    public JSONObject convert(String value) throws JSONException {
        return new JSONObject(value);
    }
}
