/*
 * A task whose run does nothing.
 */
package com.apptimize;

/** Completion task of ExperimentManager.refreshState: nothing more to do. */
class NoOpTask extends SdkTask {

    NoOpTask(ExperimentManager manager) {
    }

    @Override
    public void run() {
    }
}
