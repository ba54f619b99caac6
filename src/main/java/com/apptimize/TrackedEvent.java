package com.apptimize;

import java.util.List;

/**
 * A metadata item the dashboard wants evaluated on this device: its id and the
 * targeting features whose outcome is reported back.
 */
class TrackedEvent {
    private final Long timestamp;
    private final List<Feature> features;

    TrackedEvent(Long timestamp, List<Feature> features) {
        this.timestamp = timestamp;
        this.features = features;
    }

    /** The item's id; null when the item has none (it is then not reported). */
    public Long getTimestamp() {
        return timestamp;
    }

    public List<Feature> getFeatures() {
        return features;
    }
}
