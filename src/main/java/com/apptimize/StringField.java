/*
 * Value field fixed to the "string" type; all other state and behaviour come from ValueField.
 */
package com.apptimize;

/** A string variable. */
public class StringField extends ValueField {
    public static final String TYPE = "string";

    public StringField(String key, String value, boolean useDefault, ItemLists options, ConfigSettings settings) {
        super(key, TYPE, value, useDefault, options, settings);
    }
}
