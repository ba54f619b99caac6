/*
 * Concrete KeyedBuilder whose self() returns this for chained setters.
 */
package com.apptimize;

class ValueBuilder extends KeyedBuilder<ValueBuilder> {

    protected ValueBuilder(Config config) {
        super(config);
    }

    @Override
    protected ValueBuilder self() {
        return this;
    }
}
