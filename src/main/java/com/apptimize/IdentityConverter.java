/*
 * Pass-through converter: both directions return the argument itself, and the one class given to
 * of is reported as both the source type and the value type.
 */
package com.apptimize;

/**
 * Identity converter, for properties whose JSON type and property type are the same.
 */
public class IdentityConverter<T> implements PropertyConverter<T, T> {
    private final Class<T> type;

    private IdentityConverter(Class<T> type) {
        this.type = type;
    }

    public static <T> IdentityConverter<T> of(Class<T> type) {
        return new IdentityConverter<T>(type);
    }

    @Override
    public T toTarget(T value) {
        return value;
    }

    @Override
    public T toSource(T value) {
        return value;
    }

    @Override
    public Class<T> getType() {
        return type;
    }

    @Override
    public Class<T> getValueClass() {
        return type;
    }
}
