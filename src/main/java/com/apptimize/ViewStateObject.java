/*
 * Serialises a tracker's state for the dump under three keys: each record's fillJson output, the
 * override values keyed by binding name, and the applyingOverrides flag.
 */
package com.apptimize;

import android.view.View;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The state block of a view in the editor's dump: the change records applied to it and the
 * property values it is given.
 */
class ViewStateObject extends JSONObject {
    static final String KEY_RECORDS = "records";
    static final String KEY_OVERRIDES = "overrides";
    static final String KEY_APPLYING = "applyingOverrides";

    ViewStateObject(ViewTracker tracker, View view) {
        try {
            JSONArray records = new JSONArray();
            for (JsonRecordHolder record : tracker.snapshot.getRecords()) {
                JSONObject json = new JSONObject();
                record.fillJson(json);
                records.put(json);
            }
            put(KEY_RECORDS, records);
            JSONObject overrides = new JSONObject();
            for (Map.Entry<ViewBinding<?, ?, ?>, Object> entry : tracker.overrides.entrySet()) {
                // Bindings are keyed by name here, so two bindings with the same name leave only
                // the later value.
                overrides.put(entry.getKey().getName(), entry.getValue());
            }
            put(KEY_OVERRIDES, overrides);
            put(KEY_APPLYING, tracker.applyingOverrides);
        } catch (JSONException e) {
            // The checked JSONException becomes an unchecked one, so the constructor declares no
            // exception.
            throw new IllegalStateException(e);
        }
    }
}
