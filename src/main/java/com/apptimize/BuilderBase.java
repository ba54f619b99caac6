package com.apptimize;

public abstract class BuilderBase<T extends BuilderBase<T>> extends EventBuilder<T, EmptyEvent> {

    /**
     * Constructor
     * @param config configuration
     */
    public BuilderBase(Config config) {
        super(config);
    }

    /**
     * Create an event instance
     * @return Event instance
     */
    @Override
    public EmptyEvent build() {
        return new EmptyEvent(this);
    }

}
