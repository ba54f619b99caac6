package com.apptimize;

/**
 * Reads a stored string as a long.
 */
class LongConverter implements Converter<Long> {
    @Override
    public Long convert(String value) {
        return Long.parseLong(value);
    }
}
