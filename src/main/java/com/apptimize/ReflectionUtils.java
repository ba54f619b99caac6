/*
 * Turns property names into reflective getter and setter accessors. accessor derives the method
 * names, and ReflectiveAccessor resolves them with Class.getMethod on every call, so only public
 * methods, including inherited ones, are found and nothing is cached. Failures of lookup, of
 * access or of the invoked method surface as PropertyException. findMethod returns the watched
 * method, looked up with the same value type as the setter.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Builds reflective property accessors for view classes. Methods are looked up when
 * first used, so a missing method shows up as a {@link PropertyException} on use, or as
 * the {@link NoSuchMethodException} of {@link PropertyAccessor#findMethod()}.
 */
public final class ReflectionUtils {

    private ReflectionUtils() {
    }

    /**
     * With one name, it is the property name: the getter is {@code get<Name>} ({@code is<Name>}
     * for a boolean) and the setter {@code set<Name>}. With two names they are the getter and the
     * setter; a third one names the method to watch instead of the setter.
     */
    public static <T, V> PropertyAccessor<T, V> accessor(Class<V> viewClass, Class<?> primitiveType, String... names) {
        final String getter;
        final String setter;
        final String hooked;
        // Example: the name "visibility" with int.class gives getVisibility, setVisibility and
        // watches setVisibility; "enabled" with boolean.class gives isEnabled instead.
        if (names.length == 1) {
            String capitalised = capitalise(names[0]);
            getter = (primitiveType == boolean.class ? "is" : "get") + capitalised;
            setter = "set" + capitalised;
            hooked = setter;
        } else {
            getter = names[0];
            setter = names[1];
            hooked = names.length > 2 ? names[2] : setter;
        }
        return new ReflectiveAccessor<T, V>(viewClass, primitiveType, getter, setter, hooked);
    }

    /**
     * Same as accessor with one property name. The Integer value type is only asserted by the
     * generics and is not checked at run time.
     */
    public static <V> PropertyAccessor<Integer, V> intAccessor(Class<V> viewClass, Class<?> primitiveType, String propertyName) {
        return accessor(viewClass, primitiveType, propertyName);
    }

    /**
     * Upper-cases only the first character, so "alpha" becomes "Alpha" and the rest is unchanged.
     */
    private static String capitalise(String name) {
        if (name.isEmpty()) {
            return name;
        }
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    private static final class ReflectiveAccessor<T, V> implements PropertyAccessor<T, V> {
        private final Class<V> viewClass;
        /**
         * The exact parameter type used to look up the setter and the watched method; with
         * int.class, a method taking Integer does not match.
         */
        private final Class<?> valueType;
        private final String getterName;
        private final String setterName;
        private final String hookedName;

        ReflectiveAccessor(Class<V> viewClass, Class<?> valueType, String getterName, String setterName, String hookedName) {
            this.viewClass = viewClass;
            this.valueType = valueType;
            this.getterName = getterName;
            this.setterName = setterName;
            this.hookedName = hookedName;
        }

        @Override
        public Class<V> getViewClass() {
            return viewClass;
        }

        @Override
        @SuppressWarnings("unchecked")
        public T getValue(V view) {
            try {
                // The getter is looked up with no parameters. invoke boxes a primitive result, for
                // example int to Integer. The cast to T is unchecked, so a mismatch only fails
                // where the caller uses the value.
                return (T) viewClass.getMethod(getterName).invoke(view);
            } catch (NoSuchMethodException e) {
                throw new PropertyException("No getter " + getterName + " on " + viewClass.getName(), e);
            } catch (IllegalAccessException e) {
                throw new PropertyException("Cannot call " + getterName + " on " + viewClass.getName(), e);
            } catch (InvocationTargetException e) {
                // Passes the exception thrown by the getter itself, not the reflection wrapper.
                throw new PropertyException("Getter " + getterName + " failed", e.getCause());
            }
        }

        @Override
        public void setValue(V view, T value) {
            try {
                // invoke unboxes the value for a primitive parameter. A null value or a wrongly
                // typed value makes invoke throw IllegalArgumentException, which is not caught
                // here and reaches the caller unchanged.
                viewClass.getMethod(setterName, valueType).invoke(view, value);
            } catch (NoSuchMethodException e) {
                throw new PropertyException("No setter " + setterName + " on " + viewClass.getName(), e);
            } catch (IllegalAccessException e) {
                throw new PropertyException("Cannot call " + setterName + " on " + viewClass.getName(), e);
            } catch (InvocationTargetException e) {
                throw new PropertyException("Setter " + setterName + " failed", e.getCause());
            }
        }

        @Override
        public Method findMethod() throws NoSuchMethodException {
            // Unlike getValue and setValue, this lets NoSuchMethodException reach the caller
            // instead of converting it.
            return viewClass.getMethod(hookedName, valueType);
        }
    }
}
