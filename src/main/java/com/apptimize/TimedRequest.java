/*
 * An AnalyticsEvent whose time and record are copied from a TimedRequestBuilder and written as
 * "time" plus, when present, "record".
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The participation record: the time a user took part in a test variant and its key.
 */
class TimedRequest extends AnalyticsEvent {
    private final long timeMillis;
    private final EventRecord record;

    public static TimedRequestBuilder<?> createTimedRequest() {
        // Builders made here are tagged with Config.PARTICIPATION.
        return new SimpleTimedRequestBuilder(Config.PARTICIPATION);
    }

    protected TimedRequest(TimedRequestBuilder<?> builder) {
        super(builder);
        this.timeMillis = builder.timeMillis;
        this.record = builder.record;
    }

    @Override
    protected void writeFields(JSONObject json) throws JSONException {
        json.put("time", timeMillis);
        // A null record leaves the "record" member out entirely.
        if (record != null) {
            json.put("record", record.toJson());
        }
    }
}
