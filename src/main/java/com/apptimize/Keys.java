/*
 * Static accessors that read the package-visible fields of an ApptimizeVar, so that other classes
 * reach those fields through one place.
 */
package com.apptimize;

/**
 * Reads the declared data of an {@link ApptimizeVar}.
 */
final class Keys {
    private Keys() {
    }

    /** The variable's own name, by which the registry groups variables. */
    static String keyOf(ApptimizeVar<?> var) {
        return var.key;
    }

    static String qualifierOf(ApptimizeVar<?> var) {
        return var.qualifier;
    }

    /** The name the variable is looked up by in the metadata. */
    static String getName(ApptimizeVar<?> var) {
        return var.name;
    }

    static String getType(ApptimizeVar<?> var) {
        return var.type;
    }

    static String getVariant(ApptimizeVar<?> var) {
        return var.variant;
    }

    static <T> T getDefaultValue(ApptimizeVar<T> var) {
        return var.defaultValue;
    }

    /**
     * The value the app declared for the variable, as listed to the dashboard; reading it does
     * not count as the user taking part in a test.
     */
    static <T> T getValue(ApptimizeVar<T> var) {
        return var.defaultValue;
    }
}
