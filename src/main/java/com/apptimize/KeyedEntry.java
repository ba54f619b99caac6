/*
 * Holds one property name and one value, and checks them when they are read rather than when the
 * entry is built. Either getter throws EntryException when its field is null, so a bad entry fails
 * where it is used.
 */
package com.apptimize;

/**
 * An item of a change set that sets a property: its name and its JSON value.
 */
public class KeyedEntry extends Entry {
    private final String key;
    private final Object value;

    public KeyedEntry(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        if (key == null) {
            throw new EntryException("Entry without a property name");
        }
        return key;
    }

    public Object getValue() {
        if (value == null) {
            throw new EntryException("Entry " + key + " without a value");
        }
        return value;
    }
}
