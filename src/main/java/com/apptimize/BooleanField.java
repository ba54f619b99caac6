/*
 * Boolean-typed ValueField: the constructor fixes the type to TYPE, and getMethodName reads the
 * value as a method name.
 */
package com.apptimize;

/**
 * A boolean field: a feature flag (the value is a Boolean) or a code block (the value names the
 * method of the app's ApptimizeTest to run).
 */
public class BooleanField extends ValueField {
    public static final String TYPE = "boolean";

    public BooleanField(String key, Object value, boolean useDefault, ItemLists options, ConfigSettings settings) {
        super(key, TYPE, value, useDefault, options, settings);
    }

    /** Name of the test method to run; empty when the value names none. */
    public String getMethodName() {
        Object value = getValue();
        // A Boolean or null value gives "", meaning no method is named.
        return value instanceof String ? (String) value : "";
    }
}
