/*
 * Typed get and set for one view property, plus the reflected setter Method. findMethod may throw
 * NoSuchMethodException.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * Reads and writes one property of a view of class {@code V}; {@link #findMethod} gives the
 * setter whose calls are watched.
 */
public interface PropertyAccessor<T, V> {
    Class<V> getViewClass();

    T getValue(V view);

    void setValue(V view, T value);

    Method findMethod() throws NoSuchMethodException;
}
