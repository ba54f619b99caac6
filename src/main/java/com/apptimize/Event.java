package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Downloaded metadata: the results upload endpoints and the sequence number of the metadata. */
public abstract class Event {
    private final List<String> keys;
    private final int sequence;

    protected Event(List<String> keys, int sequence) {
        this.keys = Collections.unmodifiableList(new ArrayList<String>(keys));
        this.sequence = sequence;
    }

    /** URLs the results are uploaded to; empty when nothing is to be uploaded. */
    public List<String> getKeys() {
        return keys;
    }

    /** Sequence number of the metadata. */
    public int getUserId() {
        return sequence;
    }
}
