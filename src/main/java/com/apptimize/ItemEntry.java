/*
 * Pairs a group descriptor with metric accumulators and a removed flag, and round-trips them
 * through JSON. fromJson rebuilds only the id, key and name of the group, with empty options,
 * default settings, no dates and no fields.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Results record of one enrolled variant or override: its descriptor and the metric values
 * gathered while it is active, kept until they are uploaded.
 * JSON: {"id": 11, "name": "...", "key": "...", "removed": false, "values": {"metric": 2.0}, "extras": ...}
 */
public class ItemEntry {
    final GroupNode record;
    final Values values;
    final Object extras;
    private boolean removed;

    public ItemEntry(GroupNode record, Object extras) {
        this(record, extras, new Values(), false);
    }

    private ItemEntry(GroupNode record, Object extras, Values values, boolean removed) {
        this.record = record;
        this.extras = extras;
        this.values = values;
        this.removed = removed;
    }

    public static ItemEntry fromJson(JSONObject json, ActionQueue context) throws JSONException {
        // A key or name missing from the JSON becomes null here; put with a null value then drops
        // that key in toJson, so the round trip stays stable.
        GroupNode record = new GroupNode(ItemLists.EMPTY, ConfigSettings.DEFAULT, json.getLong("id"), null,
                json.optString("key", null), null, json.optString("name", null),
                Collections.<Field>emptyList(), null, GroupNode.TYPE_TEST, 1);
        Values values = new Values();
        JSONObject valuesJson = json.optJSONObject("values");
        if (valuesJson != null) {
            for (Iterator<String> it = valuesJson.keys(); it.hasNext(); ) {
                String name = it.next();
                // Restored values are set rather than added; a non-numeric value makes getDouble
                // throw, which fails the whole entry.
                values.set(name, valuesJson.getDouble(name));
            }
        }
        return new ItemEntry(record, json.opt("extras"), values, json.optBoolean("removed", false));
    }

    /**
     * Synchronized with markRemoved so the removed flag read here is current; the values are
     * copied under their own lock.
     */
    public synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", record.getId());
        json.put("name", record.getName());
        json.put("key", record.getKey());
        json.put("removed", removed);
        json.put("values", new JSONObject(values.asMap()));
        if (extras != null) {
            json.put("extras", extras);
        }
        return json;
    }

    /** The user has left this variant: no more values are gathered for it. */
    public synchronized void markRemoved() {
        removed = true;
    }

    /** Metric accumulators by metric name. */
    static class Values {
        private final Map<String, Double> byName = new HashMap<String, Double>();

        synchronized void add(String name, double value) {
            Double current = byName.get(name);
            // Accumulates: adding 1.5 and then 2.0 under one name stores 3.5, and the first add
            // stores the value as it is.
            byName.put(name, current == null ? value : current + value);
        }

        synchronized void set(String name, double value) {
            byName.put(name, value);
        }

        synchronized Map<String, Double> asMap() {
            // Returns a copy, so callers can read or serialise it without holding the lock.
            return new HashMap<String, Double>(byName);
        }
    }
}
