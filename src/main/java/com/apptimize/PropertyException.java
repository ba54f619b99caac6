/*
 * Unchecked exception for failed property reads, conversions or writes; the ReflectionUtils
 * accessors wrap reflection failures in it.
 */
package com.apptimize;

/**
 * A property value cannot be read, converted or applied.
 */
public class PropertyException extends RuntimeException {
    public PropertyException(String message) {
        super(message);
    }

    public PropertyException(String message, Throwable cause) {
        super(message, cause);
    }
}
