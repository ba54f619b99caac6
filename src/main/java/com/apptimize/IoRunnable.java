/*
 * Wraps a Callback so it can run as a task that calls the callback's execute method.
 */
package com.apptimize;

class IoRunnable extends SdkTask {
    final Callback callback;

    IoRunnable(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        this.callback.execute();
    }
}
