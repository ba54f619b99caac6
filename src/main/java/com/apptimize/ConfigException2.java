package com.apptimize;

/**
 * A property value cannot be read, converted or applied.
 */
public class ConfigException2 extends RuntimeException {
    public ConfigException2(String message) {
        super(message);
    }

    public ConfigException2(String message, Throwable cause) {
        super(message, cause);
    }
}
