package com.apptimize;

/** Completion task of ExperimentManager.refreshState: nothing more to do. */
class NoOpTask extends Task2 {
    final ExperimentManager manager;

    NoOpTask(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
    }
}
