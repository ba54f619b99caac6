/*
 * Gives the app a typed handle on one dynamic variable. Each static create method builds the
 * variable with the TYPE string of the matching field class and registers it through
 * Apptimize.registerVariable. value() then asks Apptimize.getValue for the current value, passing
 * the default as the fallback. The package-private finals are read by the rest of the SDK.
 */
package com.apptimize;

/**
 * A dynamic variable declared by the app, with its default value. Its value is the value the
 * metadata gives the variable for the user's variant, else the default.
 */
public class ApptimizeVar<T> {
    /** The variable's own name. */
    final String key;
    /** Optional qualifier distinguishing variables of the same name. */
    final String qualifier;
    /** The name the variable is looked up by in the metadata. */
    final String name;
    /**
     * One of the field TYPE strings, such as BooleanField.TYPE, chosen by the factory method that
     * built the variable.
     */
    final String type;
    final T defaultValue;
    /** The variant this variable is declared for, or null. */
    final String variant;

    ApptimizeVar(String key, String qualifier, String type, T defaultValue, String variant) {
        this.key = key;
        this.qualifier = qualifier;
        // Derived once, by Field.makeId, from the qualifier and the key; the public factories
        // always pass a null qualifier.
        this.name = Field.makeId(null, qualifier, key);
        this.type = type;
        this.defaultValue = defaultValue;
        this.variant = variant;
    }

    public static ApptimizeVar<String> createString(String name, String defaultValue) {
        // The caller gets whatever registerVariable returns for this new instance.
        return Apptimize.registerVariable(new ApptimizeVar<String>(name, null, StringField.TYPE, defaultValue, null));
    }

    public static ApptimizeVar<Integer> createInteger(String name, Integer defaultValue) {
        return Apptimize.registerVariable(new ApptimizeVar<Integer>(name, null, IntegerField.TYPE, defaultValue, null));
    }

    public static ApptimizeVar<Double> createDouble(String name, Double defaultValue) {
        return Apptimize.registerVariable(new ApptimizeVar<Double>(name, null, DoubleField.TYPE, defaultValue, null));
    }

    public static ApptimizeVar<Boolean> createBoolean(String name, Boolean defaultValue) {
        return Apptimize.registerVariable(new ApptimizeVar<Boolean>(name, null, BooleanField.TYPE, defaultValue, null));
    }

    /** The variable's value for this user. */
    public T value() {
        // The default is passed as the fallback value; the third argument is always null here.
        return Apptimize.getValue(this, defaultValue, null);
    }

    public String getName() {
        return name;
    }

    public T getDefaultValue() {
        return defaultValue;
    }
}
