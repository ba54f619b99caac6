/*
 * Reads the JSON form of a bucket-hash input by asking each concrete kind in turn whether the
 * object carries its tag.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One source of the bytes hashed into a user's bucket (see
 * {@link VariantConfig#computeBucket}): a fixed seed string, or the user id.
 */
public abstract class HashSource {

    public static HashSource fromJson(JSONObject json) throws JSONException {
        // The user-id kind is tried first, so it wins if both kinds would accept the object; if
        // neither does, a JSONException is thrown.
        HashSource source = UserIdHashSource.fromJsonIfTagged(json);
        if (source == null) {
            source = SeedHashSource.fromJsonIfTagged(json);
        }
        if (source == null) {
            throw new JSONException("unknown hash source: " + json);
        }
        return source;
    }

    public abstract JSONObject toJson();
}
