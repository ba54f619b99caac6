/*
 * Declares the toJson contract, together with a static helper that filters attribute maps or JSON
 * objects down to plain scalar values.
 */
package com.apptimize;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An entry that can be written as JSON (the enrolled items of an experiment snapshot,
 * the entries of a list override).
 */
public interface JsonConverter {
    JSONObject toJson() throws JSONException;

    /**
     * Copies a map or JSON object of attributes into a JSON object, leaving out the entries
     * whose key is not a string or whose value is not a string, a boolean or a finite number.
     */
    static JSONObject constructMapFromJSONIgnoringInvalidValues(Object source) throws JSONException {
        JSONObject result = new JSONObject();
        if (source instanceof JSONObject) {
            JSONObject json = (JSONObject) source;
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                putIfValid(result, key, json.get(key));
            }
        } else if (source instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) source).entrySet()) {
                // Map entries with non-string keys are skipped; a source that is neither a map nor
                // a JSON object yields an empty object.
                if (entry.getKey() instanceof String) {
                    putIfValid(result, (String) entry.getKey(), entry.getValue());
                }
            }
        }
        return result;
    }

    private static void putIfValid(JSONObject result, String key, Object value) throws JSONException {
        // Nulls, nested objects, arrays and any other types fall through both branches and are
        // dropped.
        if (value instanceof String || value instanceof Boolean) {
            result.put(key, value);
        } else if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            // Numbers keep their own type, so 3 stays an Integer, but NaN and infinite values,
            // which JSONObject rejects with an exception, are dropped.
            if (!Double.isNaN(number) && !Double.isInfinite(number)) {
                result.put(key, value);
            }
        }
    }
}
