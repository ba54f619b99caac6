/*
 * A JSONObject filled with two string fields at construction. If a put fails, the failure is
 * logged with the name as the message, and the object keeps the fields put before it.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Payload of a name update: the name and the RSA-encrypted secret.
 */
class NameUpdatePayload extends JSONObject {

    NameUpdatePayload(NameUpdater outer, String name, String b64Secret) {
        try {
            put("name", name);
            put("secret", b64Secret);
        } catch (JSONException e) {
            SdkLog.warning(NameUpdatePayload.class.getSimpleName(), name, e);
        }
    }
}
