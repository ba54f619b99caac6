/*
 * Adds a variant name to a ValueField and always passes false for the default-value flag, so
 * usesDefaultValue() is false for every instance.
 */
package com.apptimize;

/** A variable bound to one named variant: only a variable declared for that variant may read it. */
public class VariantValueField extends ValueField {
    private final String variant;

    public VariantValueField(String key, String type, Object value, String variant,
                             ItemLists options, ConfigSettings settings) {
        super(key, type, value, false, options, settings);
        this.variant = variant;
    }

    public String getVariant() {
        return variant;
    }
}
