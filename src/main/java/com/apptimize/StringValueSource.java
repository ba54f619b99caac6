/*
 * ValueSource whose value is a fixed string, given with its id at construction.
 */
package com.apptimize;

/** A String override value. */
public class StringValueSource extends ValueSource {
    private final String value;

    public StringValueSource(long id, String value) {
        super(id);
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }
}
