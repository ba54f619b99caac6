/*
 * Template for guarded SDK calls: subclasses implement compute, and callers use run with a
 * fallback value.
 */
package com.apptimize;

/**
 * A unit of SDK work run on behalf of host-app code: a failure inside it is logged
 * and replaced by a fallback value, so it never reaches the caller.
 */
public abstract class SafeTask<T> {
    private static final String TAG = SafeTask.class.getSimpleName();

    // Opaque guard read by StatusLine and SyncResponseHandler; stays false.
    static boolean enabled = false;

    public abstract T compute();

    /**
     * Runs compute(); returns fallback if it throws.
     */
    public T run(T fallback) {
        try {
            return compute();
        } catch (Throwable t) {
            SdkLog.errorForced(TAG, "SDK call failed", t);
            return fallback;
        }
    }
}
