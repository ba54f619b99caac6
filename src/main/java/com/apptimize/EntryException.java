/*
 * An unchecked exception that carries only a message, for a change entry that cannot be read.
 */
package com.apptimize;

/**
 * A malformed change entry.
 */
public class EntryException extends RuntimeException {
    public EntryException(String message) {
        super(message);
    }
}
