/*
 * Pairs an override key with its ValueSource. fromJson requires "key": getString throws
 * JSONException when it is missing. An absent or non-object "source" becomes a null source rather
 * than an error.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** One keyed override value of a {@link RuleList}. JSON: {"key": "...", "source": {ValueSource}} */
public class RuleEntry {
    private final String key;
    private final ValueSource source;

    public RuleEntry(String key, ValueSource source) {
        this.key = key;
        this.source = source;
    }

    static RuleEntry fromJson(JSONObject json) throws JSONException {
        JSONObject source = json.optJSONObject("source");
        return new RuleEntry(json.getString("key"), source == null ? null : ValueSource.fromJson(source));
    }

    public String getKey() {
        return key;
    }

    public ValueSource getSource() {
        return source;
    }
}
