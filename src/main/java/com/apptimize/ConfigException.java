/*
 * Unchecked, so setup code can throw it without declaring it; it carries only a message.
 */
package com.apptimize;

/** Thrown when a setup property is unknown or its value cannot be used. */
public class ConfigException extends RuntimeException {
    public ConfigException(String message) {
        super(message);
    }
}
