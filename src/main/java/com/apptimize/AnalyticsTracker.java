package com.apptimize;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queues analytics records as JSON payloads until they are uploaded:
 * {"kind": "activeTests" | "testState" | "participation" | "event" | "attributes" | "events",
 *  "time": ms, "customerUserId": ..., ...}. Tracked events whose type the server has not enabled
 * are dropped.
 */
public class AnalyticsTracker {
    private static final String TAG = AnalyticsTracker.class.getSimpleName();

    private final List<JSONObject> queue = new ArrayList<JSONObject>();
    private Set<EventType> allowedEventTypes = null;
    private boolean eventTypesRequested = false;
    private String customerUserId;
    private boolean closed = false;
    ActionQueue env;
    EventReporter3 forwarder;

    public AnalyticsTracker(String customerUserId) {
        this.customerUserId = customerUserId;
    }

    public synchronized void recordActiveTests(Set<Long> testIds, List<EventRecord> records) {
        JSONObject payload = payload("activeTests");
        put(payload, "ids", ids(testIds));
        put(payload, "records", records(records));
        enqueue(payload);
    }

    public synchronized void recordTestState(int sequence, Set<Long> testIds, List<EventRecord> records) {
        JSONObject payload = payload("testState");
        put(payload, "sequence", sequence);
        put(payload, "ids", ids(testIds));
        put(payload, "records", records(records));
        enqueue(payload);
    }

    public synchronized void recordParticipation(EventRecord record) {
        JSONObject payload = payload("participation");
        put(payload, "records", records(Collections.singletonList(record)));
        enqueue(payload);
    }

    public synchronized void setAllowedEventTypes(Set<EventType> types) {
        allowedEventTypes = types;
        eventTypesRequested = false;
    }

    /** The enabled event types are not known yet: ask for a sync. */
    public synchronized void requestEventTypes() {
        eventTypesRequested = true;
    }

    /** True when something waits to be sent. */
    public synchronized boolean needsSync() {
        return eventTypesRequested || !queue.isEmpty();
    }

    public synchronized void trackEvent(String name, EventType type, Map<String, Object> attributes) {
        if (allowedEventTypes != null && !allowedEventTypes.contains(type)) {
            return;
        }
        JSONObject payload = payload("event");
        put(payload, "name", name);
        put(payload, "type", type.name());
        put(payload, "attributes", attributes(attributes));
        enqueue(payload);
    }

    public synchronized void recordAttributes(String name, Map<String, Object> attributes) {
        JSONObject payload = payload("attributes");
        put(payload, "name", name);
        put(payload, "attributes", attributes(attributes));
        enqueue(payload);
    }

    public synchronized void recordEvents(List<Attribute> events) {
        recordEventList("events", events);
    }

    public synchronized void recordDeferredEvents(List<Attribute> events) {
        recordEventList("deferredEvents", events);
    }

    private void recordEventList(String kind, List<Attribute> events) {
        JSONObject payload = payload(kind);
        put(payload, "events", Attribute.serialize(events));
        enqueue(payload);
    }

    /** The queued payloads, to upload; they stay queued until onUploaded. */
    public synchronized List<JSONObject> drainPayloads() {
        return new ArrayList<JSONObject>(queue);
    }

    /** The payloads were accepted by the server: forget them. */
    public synchronized void onUploaded(List<JSONObject> payloads, HttpURLConnection connection) {
        queue.removeAll(payloads);
    }

    public synchronized void setCustomerUserId(String customerUserId) {
        this.customerUserId = customerUserId;
    }

    public synchronized void close() {
        closed = true;
    }

    private void enqueue(JSONObject payload) {
        if (!closed) {
            queue.add(payload);
        }
    }

    private JSONObject payload(String kind) {
        JSONObject payload = new JSONObject();
        put(payload, "kind", kind);
        put(payload, "time", System.currentTimeMillis());
        put(payload, "customerUserId", customerUserId == null ? JSONObject.NULL : customerUserId);
        return payload;
    }

    private static JSONArray ids(Set<Long> ids) {
        JSONArray array = new JSONArray();
        for (Long id : ids) {
            array.put(id);
        }
        return array;
    }

    private static JSONArray records(List<EventRecord> records) {
        JSONArray array = new JSONArray();
        for (EventRecord record : records) {
            try {
                array.put(record.toJson());
            } catch (JSONException e) {
                Log2.warning(TAG, "record", e);
            }
        }
        return array;
    }

    private static Object attributes(Map<String, Object> attributes) {
        try {
            return JsonConverter.constructMapFromJSONIgnoringInvalidValues(attributes);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            Log2.warning(TAG, key, e);
        }
    }
}
