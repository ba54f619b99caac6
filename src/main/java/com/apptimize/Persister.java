/*
 * A single write action that takes no arguments and returns nothing.
 */
package com.apptimize;

/**
 * Writes some state to storage; run by {@link PersistIfNeededTask} in the main process only.
 */
interface Persister {
    void persist();
}
