/*
 * Converts between Number and Integer. toTarget truncates through intValue, so 3.9 becomes 3, and
 * toSource returns the Integer as it is.
 */
package com.apptimize;

public class NumberIntegerConverter implements PropertyConverter<Number, Integer> {

    @Override
    public Number toSource(final Integer integer) {
        return integer;
    }

    @Override
    public Integer toTarget(final Number number) {
        // A null number throws NullPointerException here.
        return number.intValue();
    }

    @Override
    public Class<Number> getType() {
        return Number.class;
    }

    @Override
    public Class<Integer> getValueClass() {
        return Integer.class;
    }
}
