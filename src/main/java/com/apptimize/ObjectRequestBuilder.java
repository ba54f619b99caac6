/*
 * Collects a label and a parameter map through chained setters that return self(). build() passes
 * the builder to a new LabelEvent. Unset fields stay null, and the map reference is stored as
 * given.
 */
package com.apptimize;

import java.util.Map;

public abstract class ObjectRequestBuilder<T extends ObjectRequestBuilder<T>> extends EventBuilder<T, LabelEvent> {
    String label;
    Map<String, Object> parameters;

    public ObjectRequestBuilder(Config config) {
        super(config);
    }

    public T setLabel(String label) {
        this.label = label;
        return self();
    }

    public T setParameters(Map<String, Object> parameters) {
        this.parameters = parameters;
        return self();
    }

    @Override
    public LabelEvent build() {
        return new LabelEvent(this);
    }
}
