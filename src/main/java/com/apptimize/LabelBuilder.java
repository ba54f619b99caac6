/*
 * Concrete ObjectRequestBuilder whose self() returns this, which closes the builder's generic
 * self-type.
 */
package com.apptimize;

class LabelBuilder extends ObjectRequestBuilder<LabelBuilder> {
    protected LabelBuilder(Config config) {
        super(config);
    }

    @Override
    protected LabelBuilder self() {
        return this;
    }
}
