package com.apptimize;

import java.util.Map;

public abstract class EventRequestBuilder<T extends EventRequestBuilder<T>> extends AbstractBuilder2<T, VariantEvent> {
    String name4;
    EventType options;
    Map<String, Object> parameters;

    public EventRequestBuilder(Config config) {
        super(config);
    }

    public T setName4(String name4) {
        this.name4 = name4;
        return self();
    }

    public T setOptions(EventType options) {
        this.options = options;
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
        return options;
    }
}
