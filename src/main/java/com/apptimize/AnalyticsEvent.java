/*
 * Common base of the analytics events. The constructor copies config, elapsed time, limit and
 * parameters from the builder, and toJson writes the type and parameters before delegating to the
 * subclass's writeFields. It also builds, once at class load, a lookup from the first character of
 * each event type's prefix to that type.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the analytics events. An event is built from its builder and written to JSON:
 * the common fields taken from the builder, then the event's own fields.
 * The class also holds the static guards read by the event and experiment code.
 */
abstract class AnalyticsEvent {
    static int guard = 0;
    static int mode = 0;
    static int flowState = 0;

    /** Event type of a metric name, by the one-character prefix the metric name starts with. */
    static final Map<String, EventType> eventTypesByPrefix;

    static {
        Map<String, EventType> byPrefix = new HashMap<>();
        for (EventType type : EventType.values()) {
            String prefix = type.getV3Prefix();
            if (prefix != null && !prefix.isEmpty()) {
                // Only the first character is the key. When two types' prefixes start with the
                // same character, the type later in values() order wins; types with a null or
                // empty prefix are left out.
                byPrefix.put(prefix.substring(0, 1), type);
            }
        }
        eventTypesByPrefix = Collections.unmodifiableMap(byPrefix);
    }

    private final Config config;
    private final long elapsed;
    private final long limit;
    private final Map<String, Object> params;

    protected AnalyticsEvent(EventBuilder<?, ?> builder) {
        this.config = builder.getConfig();
        this.elapsed = builder.getElapsed();
        this.limit = builder.getLimit();
        this.params = builder.getParams();
    }

    /** Writes the fields of this kind of event. */
    protected abstract void writeFields(JSONObject json) throws JSONException;

    /** Writes the elapsed time and limit taken from the builder. */
    protected void writeSummaryFields(JSONObject json) throws JSONException {
        // toJson does not call this, so elapsed and limit appear only where a writeFields
        // implementation calls it.
        json.put("elapsed", elapsed);
        json.put("limit", limit);
    }

    /** The event as JSON: its kind, its parameters and its own fields. */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        if (config != null) {
            json.put("type", String.valueOf(config));
        }
        if (params != null) {
            json.put("params", new JSONObject(params));
        }
        // Subclass fields are written last, so a field named type or params written there replaces
        // the common one.
        writeFields(json);
        return json;
    }
}
