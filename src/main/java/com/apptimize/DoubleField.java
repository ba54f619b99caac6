/*
 * Fixes the type string of a ValueField to "double" and passes key, value, default flag, options
 * and settings straight to ValueField.
 */
package com.apptimize;

/** A double variable. */
public class DoubleField extends ValueField {
    public static final String TYPE = "double";

    public DoubleField(String key, Double value, boolean useDefault, ItemLists options, ConfigSettings settings) {
        super(key, TYPE, value, useDefault, options, settings);
    }
}
