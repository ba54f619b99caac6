/*
 * Holds one Double under a ValueSource id and returns it unchanged from getValue; a null value
 * comes back as null.
 */
package com.apptimize;

/** A Double override value. */
public class DoubleValueSource extends ValueSource {
    private final Double value;

    public DoubleValueSource(long id, Double value) {
        super(id);
        this.value = value;
    }

    @Override
    public Double getValue() {
        return value;
    }
}
