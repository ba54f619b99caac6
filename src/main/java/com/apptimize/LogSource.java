/*
 * Holds a tag taken from a class's simple name, so SYNC reads SyncResponseHandler and stays
 * correct if that class is renamed.
 */
package com.apptimize;

/**
 * Log tags of SDK parts that have no class of their own to name them.
 */
final class LogSource {
    /** The server sync check ({@link SyncResponseHandler}). */
    static final String SYNC = SyncResponseHandler.class.getSimpleName();

    private LogSource() {
    }
}
