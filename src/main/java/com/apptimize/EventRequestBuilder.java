/*
 * Gathers an event name, an EventType and a parameter map through chained setters that return
 * self(). build() passes the builder to a new VariantEvent, and getTarget reports the chosen
 * EventType.
 */
package com.apptimize;

import java.util.Map;

public abstract class EventRequestBuilder<T extends EventRequestBuilder<T>> extends EventBuilder<T, VariantEvent> {
    String eventName;
    EventType eventType;
    /**
     * Only the reference is kept, so later changes to the caller's map are seen through this
     * builder.
     */
    Map<String, Object> parameters;

    public EventRequestBuilder(Config config) {
        super(config);
    }

    public T setEventName(String eventName) {
        this.eventName = eventName;
        return self();
    }

    public T setEventType(EventType eventType) {
        this.eventType = eventType;
        return self();
    }

    public T setParameters(Map<String, Object> parameters) {
        this.parameters = parameters;
        return self();
    }

    @Override
    public VariantEvent build() {
        return new VariantEvent(this);
    }

    @Override
    public EventType getTarget() {
        // Null until setEventType has been called.
        return eventType;
    }
}
