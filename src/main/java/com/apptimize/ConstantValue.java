/*
 * A predicate input that always evaluates to the literal it was built with, ignoring the snapshot,
 * and writes that literal back to JSON.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Predicate input that is a literal value.
 */
class ConstantValue extends FeatureValue {
    private final String constant;

    ConstantValue(String constant) {
        this.constant = constant;
    }

    @Override
    Object resolve(ConfigSnapshot snapshot) {
        return constant;
    }

    @Override
    void writeJson(JSONObject json) throws JSONException {
        // The key name comes from Feature.jsonKey, so this class does not hold it.
        json.put(Feature.jsonKey(27), constant);
    }

    @Override
    public String toString() {
        return constant;
    }
}
