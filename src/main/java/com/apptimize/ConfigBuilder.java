/*
 * Collects string-keyed JSON values through chained put calls and wraps the gathered map in a
 * ConfigMap; putting a key twice keeps the later value.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

public class ConfigBuilder {
    private Map<String, JsonValueType<?>> values;

    public ConfigBuilder() {
        this.values = new HashMap<>();
    }

    public ConfigBuilder put(String key, JsonValueType<?> value) {
        this.values.put(key, value);
        return this;
    }

    public ConfigMap build() {
        return new ConfigMap(this.values);
    }
}
