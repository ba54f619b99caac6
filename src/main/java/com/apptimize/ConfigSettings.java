/*
 * Holds two ordered lists of Feature predicates for a metadata node, plus a combined view of both.
 * fromJson fills each list from its own array, and a missing array gives an empty list. addToJson
 * writes the lists back into an existing node object. DEFAULT is the shared instance with both
 * lists empty.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The second block of targeting predicates attached to a metadata node: two lists of
 * {@link Feature}s, read from and written to the node's JSON under their own keys.
 */
public class ConfigSettings {
    private static final String FIRST_KEY = "settingsFirst";
    private static final String SECOND_KEY = "settingsSecond";

    public static final ConfigSettings DEFAULT =
            new ConfigSettings(Collections.<Feature>emptyList(), Collections.<Feature>emptyList());

    private final List<Feature> firstItems;
    private final List<Feature> secondItems;
    private final List<Feature> allItems;

    private ConfigSettings(List<Feature> firstItems, List<Feature> secondItems) {
        // The copies guard against later changes to the caller's lists.
        this.firstItems = Collections.unmodifiableList(new ArrayList<>(firstItems));
        this.secondItems = Collections.unmodifiableList(new ArrayList<>(secondItems));
        // Built once here because the instance never changes; e.g. first [a, b] and second [c]
        // give [a, b, c], first list first.
        List<Feature> combined = new ArrayList<>(this.firstItems);
        combined.addAll(this.secondItems);
        this.allItems = Collections.unmodifiableList(combined);
    }

    static ConfigSettings fromJson(JSONObject json, ActionQueue context) throws JSONException {
        return new ConfigSettings(readList(json.optJSONArray(FIRST_KEY), context),
                readList(json.optJSONArray(SECOND_KEY), context));
    }

    private static List<Feature> readList(JSONArray array, ActionQueue context) throws JSONException {
        List<Feature> items = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // getJSONObject throws when an entry is not an object, so one bad entry fails the
                // whole read.
                items.add(Feature.fromJson(array.getJSONObject(i), context));
            }
        }
        return items;
    }

    /**
     * Adds keys to the caller's object instead of building a new one, so the settings sit beside
     * the node's other fields.
     */
    void addToJson(JSONObject json) throws JSONException {
        // Empty lists are left out rather than written as empty arrays; fromJson reads that back
        // as the same empty list, so DEFAULT adds nothing to the node.
        if (!firstItems.isEmpty()) {
            json.put(FIRST_KEY, writeList(firstItems));
        }
        if (!secondItems.isEmpty()) {
            json.put(SECOND_KEY, writeList(secondItems));
        }
    }

    private static JSONArray writeList(List<Feature> items) throws JSONException {
        JSONArray array = new JSONArray();
        for (Feature item : items) {
            array.put(item.toJson());
        }
        return array;
    }

    List<Feature> getAllItems() {
        // The unmodifiable combined list, so callers cannot alter it.
        return allItems;
    }
}
