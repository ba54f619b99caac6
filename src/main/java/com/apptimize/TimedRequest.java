package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The participation record: the time a user took part in a test variant and its key.
 */
class TimedRequest extends AnalyticsEvent {
    private final long timeMillis;
    private final EventRecord clock;

    public static TimedRequestBuilder<?> createTimedRequest() {
        return new SimpleTimedRequestBuilder(Config.PARTICIPATION);
    }

    protected TimedRequest(TimedRequestBuilder<?> builder) {
        super(builder);
        this.timeMillis = builder.timeMillis;
        this.clock = builder.clock;
    }

    @Override
    protected void writeFields(JSONObject json) throws JSONException {
        json.put("time", timeMillis);
        if (clock != null) {
            json.put("record", clock.toJson());
        }
    }
}
