/*
 * Keeps two maps from id to a recorded time. The active map is replaced wholesale by update, and
 * the pending map grows one id at a time through addPendingIfAbsent. update prunes both maps to a
 * given id set, so a pending entry survives only while its id stays active. fromJson and toJson
 * move both maps through a JSONObject, writing ids as decimal string keys. Every instance method
 * is synchronized on the store, and the active map is always held as an unmodifiable map.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores two mappings from a test id to the time it was recorded, an active one and a pending one.
 */
public class IdMappingStore {
    /**
     * Never modified in place: update swaps in a new unmodifiable map, so getActive can hand it
     * out directly.
     */
    private Map<Long, Long> active;

    /**
     * Mutable and changed in place by addPendingIfAbsent; readers only get an unmodifiable view.
     */
    private Map<Long, Long> pending;

    // Strings are stored XOR-encoded
    private static final String[] STRINGS = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    /**
     * Starts with no active ids and an empty pending map.
     */
    IdMappingStore() {
        this.active = Collections.emptyMap();
        this.pending = new HashMap<Long, Long>();
    }

    /**
     * Copies both inputs, so later changes to the caller's maps do not reach the store.
     */
    private IdMappingStore(Map<Long, Long> active, Map<Long, Long> pending) {
        this.active = Collections.unmodifiableMap(new HashMap<Long, Long>(active));
        this.pending = new HashMap<Long, Long>(pending);
    }

    static IdMappingStore fromJson(JSONObject json) throws JSONException {
        final Map<Long, Long> activeMapping = parseMap(STRINGS[3], json);
        final Map<Long, Long> pendingMapping = parseMap(STRINGS[4], json);

        return new IdMappingStore(activeMapping, pendingMapping);
    }

    /**
     * Reads the named object as string keys mapped to Long values and parses each key as a decimal
     * long; for example, key "17" becomes 17L. A key that does not parse aborts the whole load
     * with a JSONException naming that key.
     */
    private static Map<Long, Long> parseMap(String name, JSONObject json) throws JSONException {
        final Map<String, Long> stringMap = JsonUtils.getTypedMap(name, json, Long.class);
        final Map<Long, Long> longMap = new HashMap<Long, Long>();

        for (Map.Entry<String, Long> entry : stringMap.entrySet()) {
            final String key = entry.getKey();
            try {
                longMap.put(Long.parseLong(key), entry.getValue());
            } catch (NumberFormatException e) {
                throw new JSONException(STRINGS[0] + key);
            }
        }

        return longMap;
    }

    synchronized JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();

        json.put(STRINGS[2], mapToJson(active));
        json.put(STRINGS[1], mapToJson(pending));

        return json;
    }

    /**
     * Keys are converted with String.valueOf, so they round-trip through Long.parseLong in
     * parseMap.
     */
    private synchronized JSONObject mapToJson(Map<Long, Long> map) {
        final Map<String, Long> stringMap = new HashMap<String, Long>();

        for (Map.Entry<Long, Long> entry : map.entrySet()) {
            stringMap.put(String.valueOf(entry.getKey()), entry.getValue());
        }

        return new JSONObject(stringMap);
    }

    /**
     * Keeps only the given ids in both mappings; ids missing from the active mapping get the given value.
     *
     * @param activeIds ids to keep
     * @param now time recorded for ids not yet in the active mapping
     * @return true if any mapping was actually updated
     */
    synchronized boolean update(Set<Long> activeIds,
                             long now) {
        // Both maps are rebuilt from scratch, so ids missing from activeIds drop out of active and
        // pending alike; a null set clears both.
        final Map<Long, Long> activeMapping = new HashMap<Long, Long>();
        final Map<Long, Long> pendingMapping = new HashMap<Long, Long>();

        if (activeIds != null) {
            for (Long id : activeIds) {
                // Keep the existing active value
                if (this.active.containsKey(id)) {
                    activeMapping.put(id, this.active.get(id));
                } else {
                    // Otherwise set the value from the parameter
                    activeMapping.put(id, now);
                }

                // Also keep the existing pending value
                if (this.pending.containsKey(id)) {
                    pendingMapping.put(id, this.pending.get(id));
                }
            }
        }

        boolean updated = false;

        // Maps are compared by content, so when nothing changed the fields stay as they are and
        // the result is false. For example, with active {1:100}, pending {1:150, 2:160}, ids {1,3}
        // and now 200, active becomes {1:100, 3:200} and pending becomes {1:150}, so the result is
        // true.
        if (!this.active.equals(activeMapping)) {
            this.active = Collections.unmodifiableMap(activeMapping);
            updated = true;
        }

        if (!this.pending.equals(pendingMapping)) {
            this.pending = pendingMapping;
            updated = true;
        }

        return updated;
    }

    /**
     * Records now for an id that is not yet pending and returns true. An id already pending keeps
     * its first time and returns false. A pending id that is absent from the next update's set is
     * dropped.
     */
    synchronized boolean addPendingIfAbsent(long id, long cycle, long now) {
        if (this.pending.containsKey(id)) {
            return false;
        }

        this.pending.put(id, now);

        return true;
    }

    synchronized boolean hasPending(long experiment) {
        return this.pending.containsKey(experiment);
    }

    /**
     * Returns the stored unmodifiable map itself. A later update replaces the field, not this map,
     * so a map a caller already holds stays as it was.
     */
    synchronized Map<Long, Long> getActive() {
        return this.active;
    }

    /**
     * This read-only view is backed by the live pending map, so it reflects later
     * addPendingIfAbsent calls. It no longer tracks the store once update installs a new map.
     */
    synchronized Map<Long, Long> getPending() {
        return Collections.unmodifiableMap(this.pending);
    }

    /**
     * XORs each character with one of five fixed keys, chosen by position modulo 5, and interns
     * the result.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 57;
                    break;
                case 1:
                    key = 86;
                    break;
                case 2:
                    key = 9;
                    break;
                case 3:
                    key = 70;
                    break;
                default:
                    key = 49;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
