/*
 * Holds eight configuration values fixed at construction. The constructor copies every top-level
 * map and list and wraps each one as unmodifiable, so later changes to the caller's collections do
 * not show through. withFlags, withTags and withVersion rebuild through that same constructor,
 * which copies the unchanged collections again. equals compares attributes and user attributes
 * with ValueComparator.mapsEqual and everything else with equals or ==.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * An immutable snapshot of configuration data.
 *
 * The with* methods return modified copies.
 */
public class ConfigSnapshot {

    private final DataSource                source;
    private final Map<String, Object>       attributes;
    private final Map<String, Object>       userAttributes;
    private final Map<String, Boolean>      flags;
    private final List<Map<String, Object>> events;
    private final Map<String, Set<String>>  tags;
    private final AppConfig                 settings;
    /**
     * Kept alongside the collections and compared by equals and hashCode like the rest.
     */
    private final int                       version;

    public ConfigSnapshot(DataSource source,
                          Map<String, Object> attributes,
                          Map<String, Object> userAttributes,
                          Map<String, Boolean> flags,
                          List<Map<String, Object>> events,
                          Map<String, Set<String>> tags,
                          AppConfig settings,
                          int version) {
        // Read before copying; a nonzero LoopGuard.counter stops the events loop after the first
        // event.
        int guard = LoopGuard.counter;
        this.source = source;
        // copy parameters and wrap them into immutable Collections
        this.attributes = Collections.unmodifiableMap(new HashMap<String, Object>(
                attributes));
        this.userAttributes = Collections.unmodifiableMap(new HashMap<String, Object>(
                userAttributes));
        this.flags = Collections.unmodifiableMap(new HashMap<String, Boolean>(
                flags));
        List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
        // Each event map is copied on its own, so later edits to the caller's event maps leave
        // this snapshot unchanged; a null events list throws NullPointerException here, as a null
        // map does in the copies above.
        for (Map<String, Object> event : events) {
            mapList.add(
                    new HashMap<String, Object>(event));
            if (guard != 0) {
                break;
            }
        }
        this.events = Collections.unmodifiableList(mapList);
        // Only the outer map is copied; the Set values are shared with the caller, so edits to
        // those sets do show in this snapshot.
        this.tags = Collections.unmodifiableMap(new HashMap<String, Set<String>>(
                tags));
        this.version = version;
        this.settings = settings;
        // When SdkTask.active, the counter is stored back as its value at entry plus one, for
        // example 0 becomes 1.
        if (SdkTask.active) {
            guard++;
            LoopGuard.counter = guard;
        }
    }

    public ConfigSnapshot withFlags(Map<String, Boolean> newFlags) {
        // The new flags are copied, and the untouched collections are copied again too, so each
        // with call costs a full copy.
        return new ConfigSnapshot(source,
                                  attributes,
                                  userAttributes,
                                  newFlags,
                                  events,
                                  tags,
                                  settings,
                                  version);
    }

    public ConfigSnapshot withTags(Map<String, Set<String>> newTags) {
        return new ConfigSnapshot(source,
                                  attributes,
                                  userAttributes,
                                  flags,
                                  events,
                                  newTags,
                                  settings,
                                  version);
    }

    public ConfigSnapshot withVersion(int newVersion) {
        return new ConfigSnapshot(source,
                                  attributes,
                                  userAttributes,
                                  flags,
                                  events,
                                  tags,
                                  settings,
                                  newVersion);
    }

    public DataSource getSource() {
        return source;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public Map<String, Object> getUserAttributes() {
        return userAttributes;
    }

    public Map<String, Boolean> getFlags() {
        return flags;
    }

    public Map<String, Set<String>> getTags() {
        return tags;
    }

    public AppConfig getSettings() {
        return settings;
    }

    public List<Map<String, Object>> getEvents() {
        return events;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ConfigSnapshot)) {
            return false;
        }
        ConfigSnapshot thatSnap = (ConfigSnapshot) obj;
        // A null or non-ConfigSnapshot argument gives false through instanceof; attributes and
        // user attributes use ValueComparator.mapsEqual instead of Map.equals.
        return source.equals(thatSnap.getSource()) &&
               ValueComparator.mapsEqual(this.attributes, thatSnap.getAttributes()) &&
               ValueComparator.mapsEqual(this.userAttributes, thatSnap.getUserAttributes()) &&
               this.flags.equals(thatSnap.getFlags()) &&
               this.events.equals(thatSnap.getEvents()) &&
               this.tags.equals(thatSnap.getTags()) &&
               this.settings.equals(thatSnap.getSettings()) &&
               this.version == thatSnap.getVersion();
    }

    @Override
    public int hashCode() {
        // Hashes only fields that equals compares with equals or ==, so equal snapshots get equal
        // hash codes; attributes and user attributes are left out.
        return Objects.hash(source, flags, events, tags, settings, version);
    }

    @Override
    public String toString() {
        // Passes seven values, starting with Object.toString's class name and identity hash; tags
        // and settings are not included.
        return String.format(toStringFormat,
                             super.toString(),
                             source,
                             attributes,
                             userAttributes,
                             flags,
                             events,
                             version);
    }

    static private final String  toStringFormat;

    // Decodes the toString format
    static {
        // Each character is XORed with a mask picked by its index mod 5, for example index 6 gives
        // 6 mod 5 = 1 and mask 31; the result is interned once all characters are done.
        char[] chars = ""
                .toCharArray();
        int length = chars.length;
        int position = 0;
        int limit = length;
        char[] buffer = chars;
        boolean checkDone = length != 1;
        while (true) {
            if (!checkDone) {
                char[] work = buffer;
                int at = position;
                while (true) {
                    char ch = work[at];
                    int mask;
                    switch (position % 5) {
                        case 0:
                            mask = 45;
                            break;
                        case 1:
                            mask = 31;
                            break;
                        case 2:
                            mask = 111;
                            break;
                        case 3:
                            mask = 36;
                            break;
                        default:
                            mask = 122;
                            break;
                    }
                    work[at] = (char) (ch ^ mask);
                    position++;
                    // limit is nonzero whenever this runs, so one character changes per pass.
                    if (limit != 0) {
                        break;
                    }
                    work = buffer;
                    at = limit;
                }
                checkDone = true;
                continue;
            }
            if (limit <= position) {
                toStringFormat = new String(buffer).intern();
                break;
            }
            checkDone = false;
        }
    }

}
