/*
 * Holds the current RuleSet and an anonymous id, persisted through a SettingsStore as one JSON
 * value under "rule_source". The constructor registers the inner Setting and loads at once.
 * Changes ask the store for a save. The Setting converts both fields to and from JSON, and
 * getChecksum hashes that same JSON. The public accessors synchronize on this instance, which is
 * also the lock the Setting takes.
 */
package com.apptimize;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persistent holder of the current RuleSet and of the anonymous id that bucketing uses.
 * Stored as {"ruleSet": {RuleSet JSON}, "anonymousId": "..."} under the key "rule_source".
 */
public class RuleSource implements SyncManager {
    private static final String TAG = RuleSource.class.getSimpleName();

    private final ActionQueue context;
    private final SettingsStore store;
    private RuleSet ruleSet;
    private String anonymousId;

    public RuleSource(ConfigSource source, ActionQueue context) {
        this.context = context;
        // The store gets this instance as its SyncManager, together with the queue context.
        this.store = new SettingsStore(this, source, context);
        this.store.register(SettingsStore.jsonConverter, new Setting());
        // Loads during construction, before any caller can reach the instance.
        refresh();
    }

    public synchronized RuleSet getRuleSet() {
        return ruleSet;
    }

    public synchronized void setRuleSet(RuleSet ruleSet) {
        this.ruleSet = ruleSet;
        store.requestSave();
    }

    /** A random id of this installation, created once and kept. */
    public synchronized String getAnonymousId() {
        if (anonymousId == null) {
            // Created lazily: the first call without a stored id makes a random UUID and requests
            // a save; later calls return the same id.
            anonymousId = UUID.randomUUID().toString();
            store.requestSave();
        }
        return anonymousId;
    }

    @Override
    public synchronized long getChecksum() {
        try {
            // Hashes the same JSON that is stored, so the checksum changes with the rule set or
            // the id. A JSON failure yields 0. Setting.getValue locks this instance again, which
            // is allowed because Java monitors are reentrant.
            return StreamUtils.checksum(JsonUtils.unwrapMap(new Setting().getValue()));
        } catch (JSONException e) {
            return 0;
        }
    }

    @Override
    public synchronized void refresh() {
        store.load();
    }

    @Override
    public void save() {
        store.requestSave();
    }

    @Override
    public void onSaved() {
    }

    private final class Setting implements StoredValue<JSONObject> {
        @Override
        public String getKey() {
            return "rule_source";
        }

        @Override
        public JSONObject getValue() throws JSONException {
            synchronized (RuleSource.this) {
                JSONObject json = new JSONObject();
                if (ruleSet != null) {
                    json.put("ruleSet", ruleSet.toJson());
                }
                // anonymousId may still be null here; org.json's put with a null value removes the
                // key, so a null id is omitted.
                json.put("anonymousId", anonymousId);
                return json;
            }
        }

        @Override
        public void setValue(JSONObject value) throws JSONException {
            // Parsing happens outside the lock, and only the final assignment is synchronized.
            RuleSet loaded = null;
            String id = null;
            if (value != null) {
                // A missing id stays null, and the existing id is kept below.
                id = value.optString("anonymousId", null);
                JSONObject ruleSetJson = value.optJSONObject("ruleSet");
                if (ruleSetJson != null) {
                    try {
                        loaded = RuleSet.fromJson(ruleSetJson, context);
                    } catch (UpdateException e) {
                        // Unreadable stored metadata is logged and dropped, leaving ruleSet null;
                        // the id still loads.
                        SdkLog.warning(TAG, "stored metadata unreadable", e);
                    }
                }
            }
            synchronized (RuleSource.this) {
                // ruleSet is always replaced, even by null, while the id is replaced only when one
                // was stored.
                ruleSet = loaded;
                if (id != null) {
                    anonymousId = id;
                }
            }
        }

        @Override
        public boolean isUnset() {
            return false;
        }
    }
}
