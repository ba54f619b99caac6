/*
 * Calls a test-run listener with the test info and the first-run flag, converted to IsFirstTestRun
 * YES or NO, on whichever thread runs the task.
 */
package com.apptimize;

class TestRunNotifyTask extends SdkTask {
    final ExperimentManager experimentManager;
    final boolean firstRun;
    final Apptimize.OnTestRunListener listener;
    final ApptimizeTestInfo testInfo;

    TestRunNotifyTask(ExperimentManager experimentManager, Apptimize.OnTestRunListener onTestRunListener, ApptimizeTestInfo apptimizeTestInfo, boolean firstRun) {
        this.experimentManager = experimentManager;
        this.listener = onTestRunListener;
        this.testInfo = apptimizeTestInfo;
        this.firstRun = firstRun;
    }

    @Override
    public void run() {
        this.listener.onTestRun(this.testInfo, this.firstRun ? Apptimize.IsFirstTestRun.YES : Apptimize.IsFirstTestRun.NO);
    }
}
