/*
 * Looks up a named input in a fixed order across the snapshot's events, its flags and its data
 * source.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Predicate input taken from the SDK's own state: a feature flag, a value of
 * the dynamic data source, or (under {@link #CUSTOM_EVENTS}) the list of
 * custom events, each a map.
 */
class InternalVariableValue extends FeatureValue {
    static final String CUSTOM_EVENTS = "customEvents";

    private final String name;

    InternalVariableValue(String name, ActionQueue context) {
        this.name = name;
    }

    @Override
    Object resolve(ConfigSnapshot snapshot) {
        // The reserved name always takes the whole event list, so a flag or data value with the
        // same name is never reached.
        if (CUSTOM_EVENTS.equals(name)) {
            return snapshot.getEvents();
        }
        // containsKey lets a flag win over the data source even when its stored value is null; a
        // name found nowhere gives null, which marks the input as missing.
        if (snapshot.getFlags().containsKey(name)) {
            return snapshot.getFlags().get(name);
        }
        DataSource source = snapshot.getSource();
        if (source != null && source.containsKey(name)) {
            return source.getValue(name);
        }
        return null;
    }

    @Override
    void writeJson(JSONObject json) throws JSONException {
        json.put(Feature.jsonKey(24), name);
    }

    @Override
    public String toString() {
        return name;
    }
}
