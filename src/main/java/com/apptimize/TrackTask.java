/*
 * Defers tracking: running it only dispatches a TrackRunnable that reads this task's event name.
 */
package com.apptimize;

final class TrackTask extends SdkTask {
    final String eventName;

    TrackTask(String eventName) {
        this.eventName = eventName;
    }

    @Override
    public void run() {
        Dispatcher.dispatch(new TrackRunnable(this));
    }
}
