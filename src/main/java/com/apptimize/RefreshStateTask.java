package com.apptimize;

class RefreshStateTask extends Task2 {
    final ExperimentManager experimentManager;

    RefreshStateTask(ExperimentManager experimentManager) {
        this.experimentManager = experimentManager;
    }

    @Override
    public void run() {
        this.experimentManager.refreshState();
    }
}
