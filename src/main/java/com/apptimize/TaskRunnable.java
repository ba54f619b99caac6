/*
 * Wraps an SdkTask so that anything its run throws, Errors included, is caught and logged instead
 * of escaping.
 */
package com.apptimize;

/**
 * Runs a task posted to the main thread, and logs whatever it throws so that an app's listener cannot crash the looper.
 */
class TaskRunnable implements Runnable {
    private static final String TAG = TaskRunnable.class.getSimpleName();

    final SdkTask block;

    TaskRunnable(SdkTask block) {
        this.block = block;
    }

    @Override
    public void run() {
        try {
            block.run();
        } catch (Throwable t) {
            // The thrown class's name is the log message, and the throwable is swallowed, so the
            // caller never sees it.
            SdkLog.errorForced(TAG, t.getClass().getName(), t);
        }
    }
}
