/*
 * Subclasses decide how a predicate's input is taken from a snapshot and how that source is
 * written into the Feature's JSON. A null from resolve marks a missing input, which callers can
 * report through onMissingValue.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Supplies the input of a {@link Feature} predicate from a
 * {@link ConfigSnapshot}, and names its source in the Feature's JSON.
 */
abstract class FeatureValue {
    static final String TAG = FeatureValue.class.getSimpleName();

    /**
     * @return the input value, or {@code null} if the snapshot has none
     */
    abstract Object resolve(ConfigSnapshot snapshot);

    /**
     * @return whether string inputs are compared as version numbers
     */
    boolean usesVersionComparison(ConfigSnapshot snapshot) {
        // Plain comparison by default; subclasses override to compare version strings.
        return false;
    }

    void onMissingValue() {
        SdkLog.debug(TAG, "no value for " + this);
    }

    abstract void writeJson(JSONObject json) throws JSONException;
}
