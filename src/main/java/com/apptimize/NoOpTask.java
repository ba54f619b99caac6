package com.apptimize;

/** Completion task of ExperimentManager.refreshState: nothing more to do. */
class NoOpTask extends Task2 {

    NoOpTask(ExperimentManager manager) {
    }

    @Override
    public void run() {
    }
}
