/*
 * Extends the event builder with an int index, set through the chainable setIndex, and builds a
 * CountEvent from this builder's state.
 */
package com.apptimize;

public abstract class IndexedBuilder<T extends IndexedBuilder<T>> extends EventBuilder<T, CountEvent> {

    public IndexedBuilder(Config context) {
        super(context);
    }

    public T setIndex(int index) {
        this.index = index;
        return self();
    }

    @Override
    public CountEvent build() {
        return new CountEvent(this);
    }

    int index;
}
