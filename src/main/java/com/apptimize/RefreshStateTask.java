/*
 * Asks the experiment manager to refresh its state when the task runs.
 */
package com.apptimize;

class RefreshStateTask extends SdkTask {
    final ExperimentManager experimentManager;

    RefreshStateTask(ExperimentManager experimentManager) {
        this.experimentManager = experimentManager;
    }

    @Override
    public void run() {
        this.experimentManager.refreshState();
    }
}
