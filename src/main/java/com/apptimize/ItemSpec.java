/*
 * Parses an override spec from JSON, in which only the source object is required.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A raw override spec, turned into an {@link ItemEntry} by ConfigItemFactory.
 * JSON: {"id": "5", "key": "flagKey", "extras": {...}, "source": {ValueSource}}
 */
public class ItemSpec {
    final ValueSource source;
    final String key;
    final Object extras;
    final String id;

    ItemSpec(ValueSource source, String key, Object extras, String id) {
        this.source = source;
        this.key = key;
        this.extras = extras;
        this.id = id;
    }

    public static ItemSpec fromJson(JSONObject json) throws JSONException {
        ValueSource source = ValueSource.fromJson(json.getJSONObject("source"));
        // An explicit id wins; otherwise the source's numeric id is used as text, so source id 5
        // gives "5".
        String id = json.has("id") ? json.getString("id") : String.valueOf(source.getId());
        // Key and extras default to null when they are absent.
        return new ItemSpec(source, json.optString("key", null), json.opt("extras"), id);
    }
}
