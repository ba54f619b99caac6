package com.apptimize;

public class NumberIntegerConverter implements Converter2<Number, Integer> {

    @Override
    public Number toNumber(final Integer integer) {
        return integer;
    }

    @Override
    public Integer toInteger(final Number number) {
        return number.intValue();
    }

    @Override
    public Class<Number> getFromType() {
        return Number.class;
    }

    @Override
    public Class<Integer> getToType() {
        return Integer.class;
    }
}
