/*
 * Wraps one object so equals and hashCode come from the wrapped value, letting it serve as a map
 * key; equals is false for anything that is not a ValueKey.
 */
package com.apptimize;

public class ValueKey {
    private Object value;

    private ValueKey(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return this.value;
    }

    @Override
    public boolean equals(Object o) {
        return !(o instanceof ValueKey)?false:this.value.equals(((ValueKey)o).value);
    }

    @Override
    public int hashCode() {
        return this.value.hashCode();
    }
}
