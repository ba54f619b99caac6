package com.apptimize;

import java.util.Map;

/**
 * Echoes tracked events and variable accesses of the experiment manager to the dashboard.
 */
class StoreChangeListener implements ExperimentEventListener {
    final EventReporter outer;

    StoreChangeListener(EventReporter outer, Object unused) {
        this.outer = outer;
    }

    @Override
    public void onEvent(String name, EventType type, Map<String, Object> attributes) {
        outer.sendExperimentEvent(name, type, attributes);
    }

    @Override
    public void onVariableAccessed(long testId) {
        outer.sendTimestamp(testId);
    }
}
