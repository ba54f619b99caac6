/*
 * Value object holding an Event (normally a Traceable), the active test ids, a version equal to
 * the event's sequence, and two opaque device fields. The with* methods copy it with one part
 * replaced; withEvent also resets the version from the new event. toJson and fromJson keep only
 * the metadata and the test ids, so on load the version is rebuilt from the sequence and the
 * device fields are null.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The state enrolment is computed on: the current metadata, the ids of the active tests and the
 * device state. Immutable; the with* methods return changed copies.
 */
public class RuleSet {
    private final Event event;
    private final Set<Long> activeTestIds;
    private final Long version;
    private final Object deviceIdentifier;
    private final Object deviceState;

    public RuleSet(Event event, Set<Long> activeTestIds, Long version, Object deviceIdentifier, Object deviceState) {
        this.event = event;
        // Copied into an unmodifiable set, so the caller's set can change freely. A null set
        // throws NullPointerException.
        this.activeTestIds = Collections.unmodifiableSet(new HashSet<Long>(activeTestIds));
        this.version = version;
        this.deviceIdentifier = deviceIdentifier;
        this.deviceState = deviceState;
    }

    public Event getEvent() {
        return event;
    }

    /** The override values that came with the metadata (a RuleList), or null. */
    public Object getContent() {
        // Only a Traceable event carries values; any other event, or a null event, gives null.
        return event instanceof Traceable ? ((Traceable) event).getValues() : null;
    }

    public Set<Long> getActiveTestIds() {
        return activeTestIds;
    }

    /** Sequence number of the metadata. */
    public Long getVersion() {
        return version;
    }

    public RuleSet withEvent(Event newEvent) {
        // The version follows the new event: an event with sequence 42 yields version 42L.
        // newEvent must not be null.
        return new RuleSet(newEvent, activeTestIds, (long) newEvent.getSequence(), deviceIdentifier, deviceState);
    }

    public RuleSet withActiveTests(Set<Long> ids) {
        return new RuleSet(event, ids, version, deviceIdentifier, deviceState);
    }

    public RuleSet withDeviceState(Object identifier, Object state) {
        return new RuleSet(event, activeTestIds, version, identifier, state);
    }

    /** The list entries of the metadata's instant updates and winners. */
    public List<JsonConverter> getRules() throws JSONException {
        List<JsonConverter> rules = new ArrayList<JsonConverter>();
        // An event that is not a Traceable yields an empty list. Keys are collected in group
        // order, then field order.
        if (event instanceof Traceable) {
            for (GroupNode group : ((Traceable) event).getGroups()) {
                // Groups without a field list are skipped instead of failing.
                if (group.getFields() == null) {
                    continue;
                }
                for (Field field : group.getFields()) {
                    if (field instanceof ListItemField) {
                        rules.add(((ListItemField) field).getKey());
                    }
                }
            }
        }
        return rules;
    }

    /** JSON: {"metadata": {Traceable JSON}, "activeTestIds": [11, 12]} */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Without a Traceable event no "metadata" key is written, so fromJson on this output
        // returns null.
        if (event instanceof Traceable) {
            json.put("metadata", ((Traceable) event).toJson());
        }
        JSONArray ids = new JSONArray();
        // Iterates a hash set, so the order of ids in the array is unspecified.
        for (Long id : activeTestIds) {
            ids.put(id);
        }
        json.put("activeTestIds", ids);
        return json;
    }

    static RuleSet fromJson(JSONObject json, ActionQueue context) throws JSONException, UpdateException {
        JSONObject metadata = json.optJSONObject("metadata");
        // Missing metadata means there is no rule set at all: the result is null, not an empty
        // set.
        if (metadata == null) {
            return null;
        }
        // Traceable.fromJson may throw UpdateException, which passes through to the caller.
        Traceable traceable = Traceable.fromJson(metadata, context);
        Set<Long> ids = new HashSet<Long>();
        JSONArray idsJson = json.optJSONArray("activeTestIds");
        // A missing "activeTestIds" array gives an empty set; duplicate ids collapse into one.
        for (int i = 0; idsJson != null && i < idsJson.length(); i++) {
            ids.add(idsJson.getLong(i));
        }
        // Device fields are not stored, so a loaded set has them null until withDeviceState is
        // called.
        return new RuleSet(traceable, ids, (long) traceable.getSequence(), null, null);
    }
}
