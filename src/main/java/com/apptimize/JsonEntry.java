/*
 * Keeps a JSON object as its serialized text, so later changes to the passed object do not affect
 * the entry, and each toJson call returns a fresh copy.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A JSON object entry (of a list override), equal to another entry with the same content. */
class JsonEntry implements JsonConverter {
    private final String content;

    JsonEntry(JSONObject json) {
        this.content = json.toString();
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return new JSONObject(content);
    }

    @Override
    public boolean equals(Object other) {
        // Equality and hash both use the same text, which keeps them consistent.
        return other instanceof JsonEntry && content.equals(((JsonEntry) other).content);
    }

    @Override
    public int hashCode() {
        return content.hashCode();
    }
}
