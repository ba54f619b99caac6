package com.apptimize;

public abstract class TimedRequestBuilder<T extends TimedRequestBuilder<T>> extends AbstractBuilder2<T, TimedRequest> {
    long timeMillis;
    EventRecord clock;

    public TimedRequestBuilder(Config config) {
        super(config);
    }

    public T setTimeMillis(long timeMillis) {
        this.timeMillis = timeMillis;
        return self();
    }

    public T setClock(EventRecord clock) {
        this.clock = clock;
        return self();
    }

    @Override
    public TimedRequest build() {
        return new TimedRequest(this);
    }
}
