/*
 * Adapts a ConfigManager's results snapshot to storage under "results_state". Reads serialise
 * manager.state to JSON and writes replace it. Both hold the manager's monitor, so they don't
 * interleave with other code that locks the manager.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persists the results snapshot of a {@link ConfigManager}.
 */
class ResultsStateSetting implements StoredValue<JSONObject> {
    private final ConfigManager manager;
    private final ActionQueue context;

    ResultsStateSetting(ConfigManager manager, ActionQueue context) {
        this.manager = manager;
        this.context = context;
    }

    @Override
    public String getKey() {
        return "results_state";
    }

    @Override
    public JSONObject getValue() throws JSONException {
        synchronized (manager) {
            return manager.state.toJson();
        }
    }

    @Override
    public void setValue(JSONObject value) throws JSONException {
        // Parsing is done before the lock is taken, so JSON work stays out of the critical
        // section. A null value resets the state to an empty SnapshotData.
        SnapshotData state = value == null ? new SnapshotData() : SnapshotData.fromJson(value, context);
        synchronized (manager) {
            manager.state = state;
        }
    }

    @Override
    public boolean isUnset() {
        return false;
    }
}
