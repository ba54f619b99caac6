/*
 * Base class for downloaded metadata. It holds an unmodifiable copy of the upload URLs and a
 * sequence number. It lists itself as its only item and carries no change-set entries unless a
 * subclass supplies them.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Downloaded metadata: the results upload endpoints and the sequence number of the metadata. */
public abstract class Event {
    private final List<String> keys;
    private final int sequence;

    protected Event(List<String> keys, int sequence) {
        // Because the list is copied, later changes to the caller's list do not show here, and
        // callers cannot modify the list that is returned.
        this.keys = Collections.unmodifiableList(new ArrayList<String>(keys));
        this.sequence = sequence;
    }

    /** URLs the results are uploaded to; empty when nothing is to be uploaded. */
    public List<String> getResultsUrls() {
        return keys;
    }

    /** Sequence number of the metadata. */
    public int getSequence() {
        return sequence;
    }

    /** The metadata items that the interceptors look through: this metadata itself. */
    public List<Event> getEvents() {
        return Collections.singletonList(this);
    }

    /** The change-set items (property values of visual changes) this metadata carries; none by default. */
    public List<Entry> getEntries() {
        return Collections.emptyList();
    }

    /** The change-set items of all the given metadata. */
    public static List<Entry> collectEntries(List<Event> events) {
        // Concatenates each event's entries in list order; an empty list of events gives an empty
        // result.
        List<Entry> entries = new ArrayList<Entry>();
        for (Event event : events) {
            entries.addAll(event.getEntries());
        }
        return entries;
    }
}
