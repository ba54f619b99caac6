/*
 * Concrete `IndexedBuilder`; `self()` returns this, so chained calls keep the `CountBuilder` type.
 */
package com.apptimize;

class CountBuilder extends IndexedBuilder<CountBuilder> {
    protected CountBuilder(Config config) {
        super(config);
    }

    @Override
    protected CountBuilder self() {
        return this;
    }
}
