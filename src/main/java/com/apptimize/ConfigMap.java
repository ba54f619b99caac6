package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * An immutable map from names to the value sources built by ConfigBuilder.
 */
public class ConfigMap {
    private final Map<String, DebugFlags<?>> values;

    public ConfigMap(Map<String, DebugFlags<?>> values) {
        this.values = Collections.unmodifiableMap(new HashMap<>(values));
    }

    public DebugFlags<?> get(String name) {
        return values.get(name);
    }
}
