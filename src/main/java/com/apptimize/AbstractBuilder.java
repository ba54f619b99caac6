package com.apptimize;

public abstract class AbstractBuilder<T extends AbstractBuilder<T>> extends AbstractBuilder2<T, NoneEvent> {
    public AbstractBuilder(Config config) {
        super(config);
    }

    @Override
    public NoneEvent build() {
        return new NoneEvent(this);
    }
}
