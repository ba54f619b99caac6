package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects the SDK's internal diagnostic events (a type plus an optional payload)
 * in a bounded buffer, from which they are taken for upload with the results.
 */
public class ClientConfig {

    private static final String TAG = ClientConfig.class.getSimpleName();
    private static final int MAX_EVENTS = 100;

    private final ArrayDeque<JSONObject> events = new ArrayDeque<>();

    public ClientConfig() {
    }

    public void report(EventType type) {
        record(type, null);
    }

    public void report(EventType type, Object payload) {
        record(type, payload);
    }

    public void reportError(EventType type, Exception e) {
        record(type, e == null ? null : e.getClass().getName() + ": " + e.getMessage());
    }

    public void logEvent(EventType type, Object payload) {
        record(type, payload);
    }

    public void logEventWithoutData(EventType type) {
        record(type, null);
    }

    public void post(EventType type, Object payload) {
        record(type, payload);
    }

    public void dispatch(EventType type, Object payload) {
        record(type, payload);
    }

    /** Takes all buffered events out of the buffer, oldest first. */
    public List<JSONObject> drain() {
        synchronized (events) {
            List<JSONObject> out = new ArrayList<>(events);
            events.clear();
            return out;
        }
    }

    private void record(EventType type, Object payload) {
        JSONObject event = new JSONObject();
        try {
            event.put("type", String.valueOf(type));
            event.put("time", System.currentTimeMillis());
            if (payload != null) {
                event.put("data", payload instanceof JSONObject ? payload
                        : payload instanceof java.util.Map ? new JSONObject((java.util.Map<?, ?>) payload) : String.valueOf(payload));
            }
        } catch (JSONException e) {
            Log2.warning(TAG, String.valueOf(type), e);
        }
        synchronized (events) {
            if (events.size() >= MAX_EVENTS) {
                events.removeFirst();
            }
            events.addLast(event);
        }
        Log2.debug(TAG, event.toString());
    }
}
