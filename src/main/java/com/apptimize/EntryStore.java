/*
 * Picks the list that EntryManager.addEntry appends to; any value other than DEFERRED goes to
 * pending.
 */
package com.apptimize;

/**
 * Which queue an analytics entry goes to: sent with the next upload, or held back
 * until the upload after the one in progress.
 */
enum EntryStore {
    IMMEDIATE,
    DEFERRED
}
