/*
 * Collects a delay, a timeout and an interval, all in milliseconds, through chained setters that
 * return the subclass via self(). build() passes the builder itself to a new TimesEvent.
 */
package com.apptimize;

public abstract class DelayedRequestBuilder<T extends DelayedRequestBuilder<T>> extends EventBuilder<T, TimesEvent> {
    /**
     * Stays 0 when its setter is never called, as do the timeout and interval below.
     */
    long delayMillis;
    long timeoutMillis;
    long intervalMillis;

    public DelayedRequestBuilder(Config config) {
        super(config);
    }

    public T setDelayMillis(long delayMillis) {
        this.delayMillis = delayMillis;
        return self();
    }

    public T setTimeoutMillis(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
        return self();
    }

    public T setIntervalMillis(long intervalMillis) {
        this.intervalMillis = intervalMillis;
        return self();
    }

    @Override
    public TimesEvent build() {
        return new TimesEvent(this);
    }
}
