package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class CollectionBuilder<T extends CollectionBuilder<T>> extends EventBuilder<T, RecordListEvent> {

    Set<Long> ids;
    List<EventRecord> items;

    /**
     * Constructor
     *
     * @param config configuration
     */
    public CollectionBuilder(Config config) {
        super(config);
    }

    /**
     * Set identifier set
     * @param ids set of IDs
     * @return Builder instance
     */
    public T setIds(Set<Long> ids)
    {
        this.ids = ids;
        return self();
    }

    /**
     * Set item list
     * @param items list of items
     * @return Builder instance
     */
    public T setItems(List<EventRecord> items)
    {
        this.items = items;
        return self();
    }

    /**
     * Accepts parameters without storing them
     * @param params parameters
     * @return Builder instance
     */
    public T withParams(Map<String, Object> params) {
        return self();
    }

    /**
     * Create an event
     * @return event
     */
    @Override
    public RecordListEvent build() {
        return new RecordListEvent(this);
    }

}
