/*
 * Checked exception that carries only a message, passed up to Exception.
 */
package com.apptimize;

/**
 * Thrown when a targeting predicate cannot get its input.
 */
public class FeatureException extends Exception {
    public FeatureException(String message) {
        super(message);
    }
}
