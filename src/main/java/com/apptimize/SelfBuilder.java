/*
 * Concrete BuilderBase whose self() returns this, fixing the self type.
 */
package com.apptimize;

public class SelfBuilder extends BuilderBase<SelfBuilder> {
    protected SelfBuilder(Config config) {
        super(config);
    }

    @Override
    public SelfBuilder self() {
        return this;
    }
}
