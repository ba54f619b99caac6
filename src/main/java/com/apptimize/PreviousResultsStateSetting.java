/*
 * A read-only migration slot: setValue parses the stored JSON into SnapshotData and replaces
 * manager.state. getValue gives null and isUnset gives true, so nothing is ever stored under the
 * key.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a results snapshot left under the earlier key of a {@link ConfigManager} into its state;
 * nothing is written back under that key, so the next save removes it.
 */
class PreviousResultsStateSetting implements StoredValue<JSONObject> {
    private final ConfigManager manager;
    private final ActionQueue context;

    PreviousResultsStateSetting(ConfigManager manager, ActionQueue context) {
        this.manager = manager;
        this.context = context;
    }

    @Override
    public String getKey() {
        return "results_state_previous";
    }

    @Override
    public JSONObject getValue() {
        return null;
    }

    @Override
    public void setValue(JSONObject value) throws JSONException {
        // A null input leaves the manager's current state untouched.
        if (value == null) {
            return;
        }
        // Parsing happens outside the lock, so only the assignment holds the manager. A
        // JSONException from parsing leaves the state unchanged.
        SnapshotData state = SnapshotData.fromJson(value, context);
        synchronized (manager) {
            manager.state = state;
        }
    }

    @Override
    public boolean isUnset() {
        return true;
    }
}
