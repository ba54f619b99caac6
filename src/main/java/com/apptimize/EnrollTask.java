/*
 * Holds the arguments of one forced enrolment and, when run as an SdkTask, passes them unchanged
 * to the manager's enrollExperiment.
 */
package com.apptimize;

/** Forced enrolment run on ExperimentManager's executor. */
class EnrollTask extends SdkTask {
    final ExperimentManager manager;
    final Traceable traceable;
    final String name;
    final String variant;
    final boolean persist;

    EnrollTask(ExperimentManager manager, Traceable traceable, String name, String variant, boolean persist) {
        this.manager = manager;
        this.traceable = traceable;
        this.name = name;
        this.variant = variant;
        this.persist = persist;
    }

    @Override
    public void run() {
        manager.enrollExperiment(traceable, name, variant, persist);
    }
}
