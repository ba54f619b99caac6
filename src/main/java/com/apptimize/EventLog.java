/*
 * Keeps a bounded, oldest-first list of tracked custom events as plain maps. onEvent appends an
 * event and trims from the front, and getEvents hands out a snapshot; both lock the log.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The most recent custom events, for event-based targeting. Register it with
 * ExperimentManager.addEventListener to have it hear of the tracked events.
 * Each event is kept as a map: {"name": ..., "type": EventType name, "attributes": {...}}.
 */
public class EventLog implements ExperimentEventListener {
    private final int capacity;
    private final LinkedList<Map<String, Object>> events = new LinkedList<Map<String, Object>>();

    public EventLog(int capacity) {
        this.capacity = capacity;
    }

    public synchronized List<Map<String, Object>> getEvents() {
        // A new list, but it holds the same event maps that the log keeps.
        return new ArrayList<Map<String, Object>>(events);
    }

    @Override
    public void onVariableAccessed(long testId) {
    }

    @Override
    public synchronized void onEvent(String eventName, EventType eventType, Map<String, Object> attributes) {
        // Events of any other type, or with a null type, are ignored.
        if (eventType != EventType.CUSTOM) {
            return;
        }
        Map<String, Object> event = new HashMap<String, Object>();
        event.put("name", eventName);
        event.put("type", eventType.name());
        // Shallow copy, so later changes to the caller's map do not alter the stored event; null
        // attributes become an empty map.
        event.put("attributes", attributes == null ? new HashMap<String, Object>() : new HashMap<String, Object>(attributes));
        events.addLast(event);
        // Trims the oldest events first: with capacity 3, a fourth event drops the first one, and
        // with capacity 0 nothing is kept.
        while (events.size() > capacity) {
            events.removeFirst();
        }
    }
}
