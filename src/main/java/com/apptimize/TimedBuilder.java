/*
 * Builder for TimingEvent that stores a timeout and an interval, both zero until set; the static
 * getters give package code these values from any builder instance.
 */
package com.apptimize;

public abstract class TimedBuilder<T extends TimedBuilder<T>> extends EventBuilder<T, TimingEvent> {
    private long timeout;
    private long interval;

    public TimedBuilder(Config config) {
        super(config);
    }

    public T setTimeout(long timeout) {
        this.timeout = timeout;
        return self();
    }

    public T setInterval(long interval) {
        this.interval = interval;
        return self();
    }
    
    @Override
    public TimingEvent build() {
        return new TimingEvent(this);
    }

    static long getTimeout(TimedBuilder builder) {
        return builder.timeout;
    }

    static long getInterval(TimedBuilder builder) {
        return builder.interval;
    }
}
