/*
 * Holds a list of Attribute items set through a chained setter that returns self(). build() passes
 * the builder to a new AttributeListEvent. The list reference is kept as given.
 */
package com.apptimize;

import java.util.List;

public abstract class ItemsRequestBuilder<T extends ItemsRequestBuilder<T>> extends EventBuilder<T, AttributeListEvent> {
    List<Attribute> items;

    public ItemsRequestBuilder(Config config) {
        super(config);
    }

    public T setItems(List<Attribute> items) {
        this.items = items;
        return self();
    }

    @Override
    public AttributeListEvent build() {
        return new AttributeListEvent(this);
    }
}
