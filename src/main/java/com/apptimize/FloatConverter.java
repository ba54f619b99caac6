/*
 * Converts between a JSON number and a Float property: toTarget narrows any Number to float, and
 * toSource returns the Float itself as the Number.
 */
package com.apptimize;

public class FloatConverter implements PropertyConverter<Number, Float> {

    @Override
    public Float toTarget(Number number) {
        return number.floatValue();
    }

    @Override
    public Number toSource(Float value) {
        return value;
    }

    @Override
    public Class<Number> getType() {
        return Number.class;
    }

    @Override
    public Class<Float> getValueClass() {
        return Float.class;
    }
}
