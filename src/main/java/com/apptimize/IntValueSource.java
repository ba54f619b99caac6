/*
 * Wraps an Integer override value, which may be null, with the id passed to ValueSource.
 */
package com.apptimize;

/** A Integer override value. */
public class IntValueSource extends ValueSource {
    private final Integer value;

    public IntValueSource(long id, Integer value) {
        super(id);
        this.value = value;
    }

    @Override
    public Integer getValue() {
        return value;
    }
}
