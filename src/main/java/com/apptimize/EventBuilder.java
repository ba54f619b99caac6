/*
 * Base of fluent builders for analytics events. Each setter stores one field and returns self(),
 * so calls chain with the subclass's own type, and build() turns the stored fields into an event.
 * Numeric fields start at 0, and name and params start at null until they are set. getTarget
 * returns null here, and EntryManager treats null as a type that every whitelist allows.
 */
package com.apptimize;

import java.io.Serializable;
import java.util.Map;

/**
 * T is the concrete builder type that the setters return through self(); E is the event type that
 * build() produces.
 */
public abstract class EventBuilder<T extends EventBuilder<T,E>, E extends AnalyticsEvent> implements Serializable {
    private static final long serialVersionUID = 0;

    /**
     * Fixed for the builder's life; EntryManager logs it when building an entry's JSON fails.
     */
    private final Config config;
    private String name;
    private long elapsed;
    private long limit;
    private long startTime;
    private long endTime;
    private long weight;
    private Map<String, Object> params;

    /**
     * Constructor builder with a specific configuration
     * @param config configuration
     */
    public EventBuilder(Config config) {
        this.config = config;
    }

    /**
     * Get configuration for this builder
     * @return configuration
     */
    public Config getConfig() {
        return this.config;
    }

    /**
     * Set the name
     * @param name name
     * @return Builder instance
     */
    public T setName(String name) {
        this.name = name;
        return self();
    }

    /**
     * Set the custom start time
     * @param startTime start time
     * @return Builder instance
     */
    public T setStartTime(long startTime) {
        this.startTime = startTime;
        return self();
    }

    /**
     * Set the custom end time
     * @param endTime end time
     * @return Builder instance
     */
    public T setEndTime(long endTime) {
        this.endTime = endTime;
        return self();
    }

    /**
     * Set the elapsed
     * @param elapsed elapsed
     * @return Builder instance
     */
    public T setElapsed(long elapsed) {
        this.elapsed = elapsed;
        return self();
    }

    /**
     * Set the limit amount
     * @param limit limit amount
     * @return Builder instance
     */
    public T setLimit(long limit) {
        this.limit = limit;
        return self();
    }

    /**
     * Set the weight
     * @param weight weight
     * @return Builder instance
     */
    public T setWeight(long weight) {
        this.weight = weight;
        return self();
    }

    /**
     * Set the parameters. The given map is stored as is, not copied.
     * @param params parameters
     * @return Builder instance
     */
    public T setParams(Map<String, Object> params) {
        this.params = params;
        return self();
    }

    /**
     * Get the parameters (though this will not be a copy of the map, if you change the built event it will also change this)
     * @return parameters
     */
    public Map<String, Object> getParams() {
        return this.params;
    }

    /**
     * Build an event
     * @return event
     */
    public abstract E build();

    /**
     * Returns this builder as its concrete type; used by the chained setters.
     *
     * @return this builder
     */
    protected abstract T self();

    public long getElapsed() {
        return this.elapsed;
    }

    /**
     * Null unless a subclass overrides it; EntryManager checks a non-null type against the allowed
     * set and lets null through.
     */
    public EventType getTarget() {
        return null;
    }

    public long getLimit() {
        return this.limit;
    }
}
