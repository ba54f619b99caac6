/*
 * Base for self-typed event builders whose build() wraps the builder in a NoneEvent.
 */
package com.apptimize;

public abstract class AbstractBuilder<T extends AbstractBuilder<T>> extends EventBuilder<T, NoneEvent> {
    public AbstractBuilder(Config config) {
        super(config);
    }

    @Override
    public NoneEvent build() {
        return new NoneEvent(this);
    }
}
