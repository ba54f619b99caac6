/*
 * A Field built from the options and settings its parent needs, plus the JsonConverter it stands
 * for, which getKey returns.
 */
package com.apptimize;

/** A field standing for one entry of a list override. */
public class ListItemField extends Field {
    private final JsonConverter key;

    public ListItemField(JsonConverter key, ItemLists options, ConfigSettings settings) {
        super(options, settings);
        this.key = key;
    }

    public JsonConverter getKey() {
        return key;
    }
}
