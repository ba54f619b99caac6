/*
 * Keeps attributes in one map keyed by a namespace prefix joined to each key, plus a lazily built
 * read-only copy for readers. Changes go through putAll and removeNamespace. Both clear that copy
 * and, for a store made by load, write the whole map back to the source's database as JSON under
 * one key. Stores from fromJson or fromPrefixedJson have no database and live only in memory.
 * Every method that reads or changes the map is synchronized on the store.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import android.os.StrictMode;

import org.json.JSONException;
import org.json.JSONObject;

public class AttributeStore {
    /**
     * Live entries keyed by qualified names; callers only ever receive copies or single values,
     * never this map.
     */
    private Map<String, Object> data;
    /**
     * Read-only copy of data handed out by getView; null means it must be rebuilt, and each change
     * resets it.
     */
    private Map<String, Object> cache = null;
    /**
     * Set only by load; while it is null, save does nothing.
     */
    private ConfigSource persistence = null;

    private static final String STORED_KEY = "attributes";

    /**
     * Plain concatenation with no separator added, so prefix p. and key x give p.x.
     */
    private static String qualifyKey(AttributeKey namespace, String key) {
        return namespace.getPrefix() + key;
    }

    AttributeStore() {
        data = new HashMap<>();
    }

    private AttributeStore(Map<String, Object> src) {
        data = new HashMap<>(src);
    }

    /**
     * Keys are taken as already qualified and kept unchanged; the store has no database attached.
     */
    static AttributeStore fromJson(JSONObject sourceData) {
        Map<String, Object> src = JsonUtils.toStringMap(sourceData);
        return new AttributeStore(src);
    }

    /**
     * Adds the AttributeKey.DEFAULT prefix to every key; a nonzero FlagHolder.mode stops the loop
     * after the first entry.
     */
    static AttributeStore fromPrefixedJson(JSONObject sourceData) {
        int mode = FlagHolder.mode;
        Map<String, Object> rawSrc = JsonUtils.toStringMap(sourceData);
        Map<String, Object> src = new HashMap<>();

        for (Map.Entry<String, Object> e : rawSrc.entrySet()) {
            src.put(qualifyKey(AttributeKey.DEFAULT, e.getKey()),
                    e.getValue());
            if (mode != 0) {
                break;
            }
        }

        return new AttributeStore(src);
    }

    /**
     * Reads the attributes an earlier run saved in the source's database; the returned store
     * saves itself there after each change.
     */
    static AttributeStore load(ConfigSource source) {
        String stored;
        // The previous policy is returned here and restored in the finally block, so disk access
        // on this thread does not trip StrictMode and the caller's policy comes back even if
        // reading throws.
        StrictMode.ThreadPolicy oldThreadPolicy = StrictMode.allowThreadDiskWrites();
        try {
            StoreReader reader = source.getDatabase().beginRead();
            // close runs even if get or finish throws, so the reader is not left open.
            try {
                stored = reader.get(STORED_KEY);
                reader.finish();
            } finally {
                reader.close();
            }
        } finally {
            StrictMode.setThreadPolicy(oldThreadPolicy);
        }
        // A missing record yields an empty store, and unparseable JSON is logged and also leaves
        // the empty store; either way the source is attached so later changes are saved.
        AttributeStore store = new AttributeStore();
        if (stored != null) {
            try {
                store = fromJson(new JSONObject(stored));
            } catch (JSONException e) {
                SdkLog.warning(AttributeStore.class.getSimpleName(), "Stored attributes unreadable", e);
            }
        }
        store.persistence = source;
        return store;
    }

    /**
     * Rewrites the whole map as one JSON string rather than just the changed keys; only putAll and
     * removeNamespace call it, so it runs under their lock.
     */
    private void save() {
        if (persistence == null) {
            return;
        }
        StrictMode.ThreadPolicy oldThreadPolicy = StrictMode.allowThreadDiskWrites();
        try {
            StoreWriter writer = persistence.getDatabase().beginWrite();
            try {
                // commit comes before close, and close still runs if put or commit throws.
                writer.put(STORED_KEY, toJson().toString());
                writer.commit();
            } finally {
                writer.close();
            }
        } finally {
            StrictMode.setThreadPolicy(oldThreadPolicy);
        }
    }

    synchronized JSONObject toJson() {
        return new JSONObject(data);
    }

    /**
     * Returns true when at least one entry changed, judged by ConfigInitializer.valuesEqual. For
     * example, if the stored value for a is 1 and src is {a=2}, the value becomes 2, changed is
     * set, and the map is saved once after the loop rather than once per entry.
     */
    synchronized boolean putAll(AttributeKey namespace, Map<String, Object> src) {
        int mode = FlagHolder.mode;
        boolean changed = false;

        Set<Map.Entry<String, Object>> entries = src.entrySet();
        for (Map.Entry<String, Object> entry : entries) {

            String qualifiedKey = qualifyKey(namespace, entry.getKey());

            Object newValue = entry.getValue();
            Object oldValue = data.get(qualifiedKey);

            // A nonzero FlagHolder.mode writes even equal values, stores null instead of removing
            // the key, and stops after the first entry.
            if (!ConfigInitializer.valuesEqual(newValue, oldValue) || mode != 0) {
                // a null value removes the key
                if (newValue == null) {
                    data.remove(qualifiedKey);
                    if (mode != 0) {
                        data.put(qualifiedKey, newValue);
                    }
                    changed = true;
                } else {
                    data.put(qualifiedKey, newValue);
                    changed = true;
                }
                if (mode != 0) {
                    break;
                }
            }
        }

        // Only a real change clears the view and writes to disk, so a call with nothing new keeps
        // the existing view and skips the write.
        if (changed) {
            cache = null;
            save();
        }

        return changed;
    }

    /**
     * Drops every key for which the namespace returns an unqualified form, removing through the
     * iterator to avoid ConcurrentModificationException. Only removing a non-null value counts as
     * a change, so a namespace holding only nulls is removed without a save. A nonzero
     * FlagHolder.mode checks only the first entry.
     */
    synchronized void removeNamespace(AttributeKey namespace) {
        int mode = FlagHolder.mode;
        boolean changed = false;

        Iterator<Map.Entry<String, Object>> it = data.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> entry = it.next();

            if (namespace.getUnqualifiedKey(entry.getKey()) != null) {
                changed = changed || entry.getValue() != null;
                it.remove();
            }
            if (mode != 0) {
                break;
            }
        }

        if (changed) {
            cache = null;
            save();
        }
    }

    /**
     * Reads the live map, not the cached view; a missing key gives null.
     */
    synchronized Object getValue(AttributeKey namespace, String key) {
        String qualifiedKey = qualifyKey(namespace, key);
        return data.get(qualifiedKey);
    }

    /**
     * Built from getView with the prefix stripped from matching keys; the result is a fresh
     * read-only map, so later changes to the store do not show in it.
     */
    public synchronized Map<String, Object> getNamespaced(AttributeKey namespace) {
        int mode = FlagHolder.mode;
        Map<String, Object> out = new HashMap<>();

        Map<String, Object> all = getView();
        for (Map.Entry<String, Object> entry : all.entrySet()) {
            String unqualifiedKey = namespace.getUnqualifiedKey(entry.getKey());
            if (unqualifiedKey != null) {
                out.put(unqualifiedKey, entry.getValue());
            }
            if (mode != 0) {
                break;
            }
        }

        return Collections.unmodifiableMap(out);
    }

    public static EntryFilter newFilter() {
        return new DefaultEntryFilter();
    }

    /**
     * Keys stay qualified, unlike getNamespaced; as there, a nonzero FlagHolder.mode tests only
     * the first entry.
     */
    public synchronized Map<String, Object> filter(EntryFilter entryFilter) {
        int mode = FlagHolder.mode;
        Map<String, Object> out = new HashMap<>();

        Map<String, Object> all = getView();
        for (Map.Entry<String, Object> entry : all.entrySet()) {
            if (entryFilter.accepts(entry)) {
                out.put(entry.getKey(), entry.getValue());
            }
            if (mode != 0) {
                break;
            }
        }

        return Collections.unmodifiableMap(out);
    }

    /**
     * Copies data only when the cache is null, so repeated calls between changes return the same
     * instance without copying.
     */
    synchronized Map<String, Object> getView() {
        if (cache == null) {
            cache = Collections.unmodifiableMap(new HashMap<>(data));
        }
        return cache;
    }
}
