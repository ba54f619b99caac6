/*
 * Collects the SDK's internal reports into a bounded in-memory log. Every public entry point,
 * whatever its name, funnels into record. record builds a JSON event with the type name, the
 * wall-clock time and an optional payload, appends it to a deque capped at MAX_EVENTS, then logs
 * it. The deque is the only shared state and is guarded by its own monitor, so reports may come
 * from any thread.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayDeque;

/**
 * Stand-in for the SDK's diagnostics connection, which this library does not have. It takes the
 * SDK's internal reports (a type plus an optional payload, e.g. a blocked main thread or a
 * checksum mismatch between processes), logs each one as JSON (SdkLog.debug, so only while
 * SdkFlags.debugLogging is on) and keeps the last 100; nothing sends or reads them.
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
        // A null exception records the event without data; otherwise only the class name and
        // message are kept, e.g. "java.io.IOException: closed".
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

    private void record(EventType type, Object payload) {
        JSONObject event = new JSONObject();
        try {
            event.put("type", String.valueOf(type));
            event.put("time", System.currentTimeMillis());
            if (payload != null) {
                // JSON objects are stored as they are, maps are turned into JSON objects, and
                // anything else becomes its string form, so a payload of 42 is stored as "42".
                event.put("data", payload instanceof JSONObject ? payload
                        : payload instanceof java.util.Map ? new JSONObject((java.util.Map<?, ?>) payload) : String.valueOf(payload));
            }
        } catch (JSONException e) {
            // The event is still kept, with whatever fields were set before the failure.
            SdkLog.warning(TAG, String.valueOf(type), e);
        }
        synchronized (events) {
            // Once 100 events are held, each new one pushes out the oldest, so the 101st report
            // drops the first.
            if (events.size() >= MAX_EVENTS) {
                events.removeFirst();
            }
            events.addLast(event);
        }
        SdkLog.debug(TAG, event.toString());
    }
}
