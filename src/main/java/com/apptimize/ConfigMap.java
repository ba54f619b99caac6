/*
 * Read-only lookup from names to JSON value types.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * An immutable map from names to the value sources built by ConfigBuilder.
 */
public class ConfigMap {
    private final Map<String, JsonValueType<?>> values;

    public ConfigMap(Map<String, JsonValueType<?>> values) {
        // The map is copied before it is wrapped, so later changes to the caller's map do not show
        // here, and nothing can change this one.
        this.values = Collections.unmodifiableMap(new HashMap<>(values));
    }

    public JsonValueType<?> get(String name) {
        // Null for a name that was never added.
        return values.get(name);
    }
}
