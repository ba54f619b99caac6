/*
 * Holds an unmodifiable map of string keys to Boolean overrides. It starts empty, can be built
 * from a JSON object through JsonUtils.toTypedMap, and converts back into a JSON object.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BoolOverrides {
    private Map<String, Boolean> overrides;

    public BoolOverrides() {
        this.overrides = Collections.emptyMap();
    }

    public BoolOverrides(Map<String, Boolean> overrides) {
        // Copies the map before wrapping it, so later changes to the caller's map do not reach
        // these overrides.
        this.overrides = Collections.unmodifiableMap(new HashMap(overrides));
    }

    public static BoolOverrides fromJson(JSONObject json) {
        return new BoolOverrides(JsonUtils.toTypedMap(json, Boolean.class));
    }

    public JSONObject toJson() {
        return new JSONObject(this.overrides);
    }

    public Map<String, Boolean> getOverrides() {
        return this.overrides;
    }
}
