/*
 * Builds a JSON object from a ClientRecord: its settings wrapped in a JsonPayload, then its key
 * and its name.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A ClientRecord as JSON, on the keys ClientRecord.fromJson reads (blank in this build, so the
 * three entries share one key).
 */
class RecordJson extends JSONObject {
    RecordJson(ClientRecord record) throws JSONException {
        put("", new JsonPayload(record.settings));
        put("", record.key);
        put("", record.name);
    }
}
