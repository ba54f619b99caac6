/*
 * Adapter that forwards each experiment event, with its type and attributes, and each variable
 * access by test id to the matching EventReporter method, unchanged and on the calling thread.
 */
package com.apptimize;

import java.util.Map;

/**
 * Echoes tracked events and variable accesses of the experiment manager to the dashboard.
 */
class StoreChangeListener implements ExperimentEventListener {
    final EventReporter reporter;

    StoreChangeListener(EventReporter reporter, Object unused) {
        this.reporter = reporter;
    }

    @Override
    public void onEvent(String name, EventType type, Map<String, Object> attributes) {
        reporter.sendExperimentEvent(name, type, attributes);
    }

    @Override
    public void onVariableAccessed(long testId) {
        reporter.sendVariableAccessed(testId);
    }
}
