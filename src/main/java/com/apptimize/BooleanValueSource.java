/*
 * ValueSource that holds a fixed Boolean, returned as given and possibly null; the id goes to the
 * superclass.
 */
package com.apptimize;

/** A Boolean override value. */
public class BooleanValueSource extends ValueSource {
    private final Boolean value;

    public BooleanValueSource(long id, Boolean value) {
        super(id);
        this.value = value;
    }

    @Override
    public Boolean getValue() {
        return value;
    }
}
