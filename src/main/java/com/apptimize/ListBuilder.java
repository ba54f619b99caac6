/*
 * Concrete ItemsRequestBuilder whose self() returns this, so the inherited fluent setters return
 * ListBuilder.
 */
package com.apptimize;

class ListBuilder extends ItemsRequestBuilder<ListBuilder> {

    protected ListBuilder(Config context) {
        super(context);
    }

    @Override
    protected ListBuilder self() {
        return this;
    }
}
