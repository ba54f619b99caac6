/*
 * Concrete VariantEvent builder whose self() returns this, so the inherited setters keep this
 * type.
 */
package com.apptimize;

class SimpleEventRequestBuilder extends EventRequestBuilder<SimpleEventRequestBuilder> {

    protected SimpleEventRequestBuilder(Config config) {
        super(config);
    }

    @Override
    protected SimpleEventRequestBuilder self() {
        return this;
    }
}
