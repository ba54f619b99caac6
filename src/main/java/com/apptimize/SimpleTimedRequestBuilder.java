/*
 * Concrete TimedRequest builder whose self() returns this, so the inherited setters keep this
 * type.
 */
package com.apptimize;

class SimpleTimedRequestBuilder extends TimedRequestBuilder<SimpleTimedRequestBuilder> {

    protected SimpleTimedRequestBuilder(Config config) {
        super(config);
    }

    @Override
    protected SimpleTimedRequestBuilder self() {
        return this;
    }
}
