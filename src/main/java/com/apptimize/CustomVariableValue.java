/*
 * A predicate input that looks up, at evaluation time, the attribute the app stored under the
 * given name in the snapshot.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Predicate input taken from a user attribute set by the app.
 */
class CustomVariableValue extends FeatureValue {
    private final String name;

    CustomVariableValue(String name) {
        this.name = name;
    }

    @Override
    Object resolve(ConfigSnapshot snapshot) {
        // Read on every call, so a changed attribute is seen by the next evaluation.
        return snapshot.getAttributes().get(name);
    }

    @Override
    void writeJson(JSONObject json) throws JSONException {
        // Only the attribute name is written, not its current value.
        json.put(Feature.jsonKey(26), name);
    }

    @Override
    public String toString() {
        return name;
    }
}
