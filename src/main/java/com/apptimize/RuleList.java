/*
 * Immutable, ordered list of RuleEntry values, parsed from a JSON array that holds one object per
 * entry.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/** The keyed override values that come with the metadata (content of a {@link RuleSet}). */
public class RuleList {
    private final List<RuleEntry> entries;

    public RuleList(List<RuleEntry> entries) {
        // The list is copied before it is wrapped, so later changes to the caller's list don't
        // show through. A null list throws NullPointerException.
        this.entries = Collections.unmodifiableList(new ArrayList<RuleEntry>(entries));
    }

    static RuleList fromJson(JSONArray array) throws JSONException {
        List<RuleEntry> entries = new ArrayList<RuleEntry>();
        // A null array gives an empty list. An element that is not a JSON object, or that lacks
        // "key", aborts the whole parse with JSONException.
        for (int i = 0; array != null && i < array.length(); i++) {
            entries.add(RuleEntry.fromJson(array.getJSONObject(i)));
        }
        return new RuleList(entries);
    }

    public List<RuleEntry> getEntries() {
        return entries;
    }
}
