/*
 * Stores the key, declared type, value and default-value flag of one typed field, and passes the
 * item lists and settings up to Field. All four values are final and set only in the constructor.
 * equals and hashCode both use all four, so two fields match only when they share a class and
 * agree on every value. toString shows only the key and the value.
 */
package com.apptimize;

import java.util.Objects;

/** A field holding one typed value: a dynamic variable, a feature flag or a code block. */
public abstract class ValueField extends Field {
    private final String key;
    private final String type;
    private final Object value;
    private final boolean useDefault;

    protected ValueField(String key, String type, Object value, boolean useDefault,
                         ItemLists options, ConfigSettings settings) {
        super(options, settings);
        this.key = key;
        this.type = type;
        this.value = value;
        this.useDefault = useDefault;
    }

    public String getKey() {
        return key;
    }

    /** The value type, compared with the type the app declared for the variable. */
    public String getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    /** True when the app's default value stands in for this field's value. */
    public boolean usesDefaultValue() {
        return useDefault;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Comparing getClass() rather than using instanceof keeps two different ValueField
        // subclasses with the same four values from being equal.
        if (other == null || other.getClass() != getClass()) {
            return false;
        }
        ValueField that = (ValueField) other;
        return useDefault == that.useDefault && Objects.equals(key, that.key)
                && Objects.equals(type, that.type) && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, type, value, useDefault);
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
