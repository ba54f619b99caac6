/*
 * Runs each Task in manager.reportListeners in turn. The collection is read when the task runs,
 * not when it is built.
 */
package com.apptimize;

/** Tells the state-change listeners, in the background, that experiments were refreshed. */
class NotifyReportListenersTask extends SdkTask {
    final ExperimentManager manager;

    NotifyReportListenersTask(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        for (Task listener : manager.reportListeners) {
            listener.run();
        }
    }
}
