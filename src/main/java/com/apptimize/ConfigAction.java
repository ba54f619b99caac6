package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One source of the bytes hashed into a user's bucket (see
 * {@link VariantConfig#computeBucket}): a fixed seed string, or the user id.
 */
public abstract class ConfigAction {

    public static ConfigAction fromJson(JSONObject json) throws JSONException {
        ConfigAction action = BytesAction.fromJsonIfTagged(json);
        if (action == null) {
            action = StringAttribute.fromJsonIfTagged(json);
        }
        if (action == null) {
            throw new JSONException("unknown hash source: " + json);
        }
        return action;
    }

    public abstract JSONObject toJson();
}
