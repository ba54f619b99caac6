/*
 * Calls an experiment-run listener with the variant's experiment name, its variant name and
 * whether this is the first run, on whichever thread runs the task.
 */
package com.apptimize;

class ExperimentRunNotifyTask extends SdkTask {

    final AbVariant abVariant;
    final ExperimentManager experimentManager;
    final boolean firstRun;
    final Apptimize.OnExperimentRunListener listener;

    ExperimentRunNotifyTask(ExperimentManager experimentManager, Apptimize.OnExperimentRunListener onExperimentRunListener, AbVariant abVariant, boolean firstRun) {
        this.experimentManager = experimentManager;
        this.listener = onExperimentRunListener;
        this.abVariant = abVariant;
        this.firstRun = firstRun;
    }

    @Override
    public void run() {
        this.listener.onExperimentRun(this.abVariant.getExperimentName(), this.abVariant.getVariantName(), this.firstRun);
    }
}
