package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Payload of a name update: the name and the RSA-encrypted secret.
 */
class NameEvent2 extends JSONObject {

    NameEvent2(NameUpdater outer, String name, String b64Secret) {
        try {
            put("name", name);
            put("secret", b64Secret);
        } catch (JSONException e) {
            Log2.warning(NameEvent2.class.getSimpleName(), name, e);
        }
    }
}
