/*
 * Checked exception that carries only a message.
 */
package com.apptimize;

/**
 * Thrown when a user's bucket cannot be computed from a hash source.
 */
public class BucketException extends Exception {
    public BucketException(String message) {
        super(message);
    }
}
