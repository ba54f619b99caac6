/*
 * A ValueField whose type tag is "int"; the other arguments are passed on unchanged.
 */
package com.apptimize;

/** An integer variable. */
public class IntegerField extends ValueField {
    public static final String TYPE = "int";

    public IntegerField(String key, Integer value, boolean useDefault, ItemLists options, ConfigSettings settings) {
        super(key, TYPE, value, useDefault, options, settings);
    }
}
