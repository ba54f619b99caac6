/*
 * acquire and release are both empty, so callers can pair them without any checks.
 */
package com.apptimize;

/**
 * The lock in use until {@link PreferenceStore#initStorage} installs a file lock: it locks nothing.
 */
class NullFileLock extends FileLock {
    @Override
    public void acquire() {
    }

    @Override
    public void release() {
    }
}
