/*
 * Maps the enrolment times of a ChecksumTracker to one stored JSON value under a fixed key. Reads
 * and writes lock the tracker, and a write swaps in a whole new store.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persists the enrolment and participation times kept by a {@link ChecksumTracker}.
 */
class EnrollmentTimesValue implements StoredValue<JSONObject> {
    private final ChecksumTracker tracker;

    EnrollmentTimesValue(ChecksumTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public String getKey() {
        return "enrollment_times";
    }

    @Override
    public JSONObject getValue() throws JSONException {
        synchronized (tracker) {
            return tracker.mappings.toJson();
        }
    }

    @Override
    public void setValue(JSONObject value) throws JSONException {
        // Parsing happens before the lock is taken, so a JSONException leaves the current store in
        // place; a null value resets it to an empty store.
        IdMappingStore store = value == null ? new IdMappingStore() : IdMappingStore.fromJson(value);
        synchronized (tracker) {
            tracker.mappings = store;
        }
    }

    @Override
    public boolean isUnset() {
        return false;
    }
}
