/*
 * A pair of callbacks: one for variable reads, identified by test id, and one for tracked events
 * with their name, type and attributes.
 */
package com.apptimize;

import java.util.Map;

/** Hears of the variables read and the events tracked through ExperimentManager. */
public interface ExperimentEventListener {
    void onVariableAccessed(long testId);

    void onEvent(String eventName, EventType eventType, Map<String, Object> attributes);
}
