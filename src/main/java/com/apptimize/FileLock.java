package com.apptimize;

import java.io.IOException;

/**
 * A lock held through a file.
 */
public abstract class FileLock {
    static final String TAG = FileLock.class.getSimpleName();

    /**
     * Acquires the lock.
     */
    public abstract void acquire();

    /**
     * Releases the lock.
     */
    public abstract void release() throws IOException;
}
