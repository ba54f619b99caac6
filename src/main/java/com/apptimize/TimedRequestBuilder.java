/*
 * Collects a time in milliseconds and an EventRecord through chained setters that return self().
 * build() passes the builder to a new TimedRequest. If their setters are never called, timeMillis
 * stays 0 and record stays null.
 */
package com.apptimize;

public abstract class TimedRequestBuilder<T extends TimedRequestBuilder<T>> extends EventBuilder<T, TimedRequest> {
    long timeMillis;
    EventRecord record;

    public TimedRequestBuilder(Config config) {
        super(config);
    }

    public T setTimeMillis(long timeMillis) {
        this.timeMillis = timeMillis;
        return self();
    }

    public T setRecord(EventRecord record) {
        this.record = record;
        return self();
    }

    @Override
    public TimedRequest build() {
        return new TimedRequest(this);
    }
}
