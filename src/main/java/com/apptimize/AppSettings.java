/*
 * Immutable payload parsed from a stored record's JSON, with a private constructor so fromJson is
 * the only way to make one.
 */
package com.apptimize;

import java.util.Collections;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Payload of a stored {@link ClientRecord}: its type, value and attributes, stamped with the
 * key of the app that stored it.
 */
public class AppSettings {
    public final String appKey;
    public final String type;
    public final Object value;
    public final Map<String, Object> attributes;

    private AppSettings(String appKey, String type, Object value, Map<String, Object> attributes) {
        this.appKey = appKey;
        this.type = type;
        this.value = value;
        this.attributes = attributes;
    }

    public static AppSettings fromJson(JSONObject json) throws JSONException {
        JSONObject attributesJson = json.optJSONObject("attributes");
        // A missing or non-object "attributes" entry becomes an empty map. Otherwise the converted
        // map is wrapped read-only, so callers cannot change it.
        Map<String, Object> attributes = attributesJson == null
                ? Collections.<String, Object>emptyMap()
                : Collections.unmodifiableMap(JsonUtils.toStringMap(attributesJson));
        // "appKey" is required, and getString throws JSONException when it is absent. "type"
        // defaults to null, and "value" comes back null when absent.
        return new AppSettings(json.getString("appKey"), json.optString("type", null),
                json.opt("value"), attributes);
    }
}
