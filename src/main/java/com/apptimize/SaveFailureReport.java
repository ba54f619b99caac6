/*
 * Builds a JSON object of two fields: the key of the setting that failed to save and the message
 * of the JSON error.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Diagnostic payload sent when a setting could not be written: the setting's key and the error.
 */
class SaveFailureReport extends JSONObject {
    SaveFailureReport(SettingsStore store, SettingEntry<?> entry, JSONException error) {
        // describe is static because only static code may run before the super call.
        super(describe(entry, error));
    }

    private static Map<String, Object> describe(SettingEntry<?> entry, JSONException error) {
        Map<String, Object> fields = new HashMap<>();
        fields.put("key", entry.setting.getKey());
        // String.valueOf turns a null message into the text "null", so the field is always
        // present.
        fields.put("error", String.valueOf(error.getMessage()));
        return fields;
    }
}
