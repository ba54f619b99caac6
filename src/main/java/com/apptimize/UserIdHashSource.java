/*
 * Serialises as {"type": "userIdBytes"} and is recognised from JSON by that tag alone; it keeps no
 * other state.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hash source standing for the user id's own bytes.
 */
public class UserIdHashSource extends HashSource {
    static final String KEY_TYPE = "type";
    static final String TYPE_USER_ID = "userIdBytes";

    UserIdHashSource() {
    }

    /**
     * @return the hash source described by the JSON, or {@code null} if it is not a UserIdHashSource
     */
    static UserIdHashSource fromJsonIfTagged(JSONObject json) {
        // A missing type makes optString return null, which equals rejects, so the result is null;
        // each match builds a new instance.
        return TYPE_USER_ID.equals(json.optString(KEY_TYPE, null)) ? new UserIdHashSource() : null;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_TYPE, TYPE_USER_ID);
        } catch (JSONException e) {
            // The exception is wrapped as unchecked, so toJson declares no checked exception.
            throw new IllegalStateException(e);
        }
        return json;
    }

    @Override
    public String toString() {
        return TYPE_USER_ID;
    }
}
