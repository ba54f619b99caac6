/*
 * Resolves a predicate input from remotely fetched tags. It reads a URL template from the snapshot
 * settings' variables under key and fills it through Feature.buildUrl with the user attributes and
 * version. It then returns the tags entry stored for that URL. Missing settings, a missing
 * variable or a null URL yields null rather than an exception.
 */
package com.apptimize;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Predicate input taken from a remote data set: the key names an SDK
 * parameter variable holding a URL template; the set of strings fetched from
 * the filled-in URL (the snapshot's tags) is the input.
 */
class RemoteSetValue extends FeatureValue {
    private final String key;

    RemoteSetValue(String key) {
        this.key = key;
    }

    String getKey() {
        return key;
    }

    @Override
    Object resolve(ConfigSnapshot snapshot) {
        Map<String, String> variables = snapshot.getSettings() == null ? null : snapshot.getSettings().getVariables();
        String template = variables == null ? null : variables.get(key);
        if (template == null) {
            return null;
        }
        String url = Feature.buildUrl(template, snapshot.getUserAttributes(), snapshot.getVersion());
        // buildUrl may return null, which also gives null; otherwise the result is whatever
        // getTags holds for that exact URL.
        return url == null ? null : snapshot.getTags().get(url);
    }

    @Override
    void writeJson(JSONObject json) throws JSONException {
        // Only the key is serialised; the fetched set is derived again on each resolve.
        json.put(Feature.jsonKey(34), key);
    }

    @Override
    public String toString() {
        return key;
    }
}
