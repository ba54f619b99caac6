/*
 * Builds the whole report object in its constructor from a TrackedEvent and a ConfigSnapshot.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

/**
 * One tracked item as reported to the dashboard: its id, whether all its features
 * match on this device, and the outcome of each feature.
 */
class TrackedEventEntry extends JSONObject {

    TrackedEventEntry(EventReporter outer, Long id, TrackedEvent event, ConfigSnapshot snapshot) throws JSONException {
        List<Feature> features = event.getFeatures() == null ? Collections.<Feature>emptyList() : event.getFeatures();
        // The id argument is written, not event.getId(); a null id leaves no "id" member, since
        // JSONObject.put with a null value removes the name.
        put("id", id);
        // True when no feature fails, including an event with no features, where 0 equals 0.
        put("matches", Feature.filterMatching(features, snapshot).size() == features.size());
        put("features", Feature.toJsonArrayFor(features, snapshot));
    }
}
