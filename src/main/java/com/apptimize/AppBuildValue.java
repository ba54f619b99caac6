/*
 * Predicate input that resolves to the value stored under its name in the snapshot's user
 * attribute map, and is always compared as a version string.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Predicate input taken from a property of the app build or device (the
 * snapshot's device attributes). Its strings compare as versions.
 */
class AppBuildValue extends FeatureValue {
    private final String name;

    AppBuildValue(String name) {
        this.name = name;
    }

    @Override
    Object resolve(ConfigSnapshot snapshot) {
        return snapshot.getUserAttributes().get(name);
    }

    /**
     * Ignores the snapshot and answers true for every instance, so these values are never compared
     * as plain strings or numbers.
     */
    @Override
    boolean usesVersionComparison(ConfigSnapshot snapshot) {
        return true;
    }

    @Override
    void writeJson(JSONObject json) throws JSONException {
        // Only the name is written, so reading the JSON back needs nothing more than that key.
        json.put(Feature.jsonKey(20), name);
    }

    @Override
    public String toString() {
        return name;
    }
}
