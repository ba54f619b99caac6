/*
 * An immutable pair built by Traceable.fromJson from each trackedEvents item; the feature list is
 * stored as passed.
 */
package com.apptimize;

import java.util.List;

/**
 * A metadata item the dashboard wants evaluated on this device: its id and the
 * targeting features whose outcome is reported back.
 */
class TrackedEvent {
    private final Long id;
    private final List<Feature> features;

    TrackedEvent(Long id, List<Feature> features) {
        this.id = id;
        // The list may be null; TrackedEventEntry treats a null list as empty.
        this.features = features;
    }

    /** The item's id; null when the item has none (it is then not reported). */
    public Long getId() {
        return id;
    }

    public List<Feature> getFeatures() {
        return features;
    }
}
