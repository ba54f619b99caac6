/*
 * Abstract base for a record read from JSON: it keeps the kind and the targetId and writes them
 * back through fillJson. writeJson, the null-returning getKey and getValue, and the empty prepare
 * are hooks that subclasses may override.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A record of the metadata attached to a view: its kind and the id of what it belongs to.
 */
public abstract class BaseRecord {
    static final String KEY_KIND = "kind";
    static final String KEY_TARGET_ID = "targetId";

    private final String kind;
    private final Long targetId;

    public BaseRecord(JSONObject json) {
        // A null object gives an empty kind and no target.
        if (json == null) {
            kind = "";
            targetId = null;
        } else {
            kind = json.optString(KEY_KIND, "");
            // Checked with has() first, so a missing key gives null rather than the 0 that optLong
            // returns.
            targetId = json.has(KEY_TARGET_ID) ? Long.valueOf(json.optLong(KEY_TARGET_ID)) : null;
        }
    }

    public void fillJson(JSONObject json) {
        try {
            json.put(KEY_KIND, kind);
            // Omitting a null target lets the written JSON read back through the constructor as
            // null again.
            if (targetId != null) {
                json.put(KEY_TARGET_ID, targetId.longValue());
            }
        } catch (JSONException e) {
            // Rethrown unchecked, so callers of fillJson and writeJson need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    public void writeJson(JSONObject json) {
        fillJson(json);
    }

    public String getKey() {
        return null;
    }

    public String getValue() {
        return null;
    }

    public String getKind() {
        return kind;
    }

    public Long getTargetId() {
        return targetId;
    }

    /** Brings the record up to date before it is shown. */
    public void prepare() {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{kind=" + kind + ", targetId=" + targetId + "}";
    }
}
