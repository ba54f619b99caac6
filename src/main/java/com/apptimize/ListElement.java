/*
 * Parses one JSON list element into a read-only list of converters. fromJson wraps every object of
 * the "entries" array in a JsonEntry, and the constructor hands the list to Entries.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** One element of a list override: the entries it contributes. JSON: {"entries": [{...}, ...]} */
public class ListElement {
    final Entries entries;

    ListElement(List<JsonConverter> converters) {
        this.entries = new Entries(converters);
    }

    static ListElement fromJson(JSONObject json) throws JSONException {
        List<JsonConverter> converters = new ArrayList<JsonConverter>();
        JSONArray entries = json.optJSONArray("entries");
        // A missing or non-array "entries" gives an element with no entries. An array item that is
        // not an object makes getJSONObject throw JSONException.
        for (int i = 0; entries != null && i < entries.length(); i++) {
            converters.add(new JsonEntry(entries.getJSONObject(i)));
        }
        return new ListElement(converters);
    }

    /** The entries of the element. */
    static class Entries {
        final List<JsonConverter> converters;

        Entries(List<JsonConverter> converters) {
            // The list is wrapped, not copied, so later changes to the passed list show through.
            this.converters = Collections.unmodifiableList(converters);
        }
    }
}
