/*
 * Concrete TimesEvent builder: self() returns this, so the inherited setters chain with this type.
 */
package com.apptimize;

class SimpleDelayedRequestBuilder extends DelayedRequestBuilder<SimpleDelayedRequestBuilder> {

    protected SimpleDelayedRequestBuilder(Config config) {
        super(config);
    }

    @Override
    protected SimpleDelayedRequestBuilder self() {
        return this;
    }
}
