/*
 * Concrete TimedBuilder whose self() returns this, so setters chain without casts.
 */
package com.apptimize;

class SimpleTimedBuilder extends TimedBuilder<SimpleTimedBuilder> {
    protected SimpleTimedBuilder(Config config) {
        super(config);
    }

    @Override
    protected SimpleTimedBuilder self() {
        return this;
    }
}
