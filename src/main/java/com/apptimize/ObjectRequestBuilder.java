package com.apptimize;

import java.util.Map;

public abstract class ObjectRequestBuilder<T extends ObjectRequestBuilder<T>> extends AbstractBuilder2<T, LabelEvent> {
    String name2;
    Map<String, Object> parameters;

    public ObjectRequestBuilder(Config config) {
        super(config);
    }

    public T setName2(String name2) {
        this.name2 = name2;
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
