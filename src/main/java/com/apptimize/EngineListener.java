/*
 * Relays the engine's two callbacks to ExperimentManager's static methods with the manager given
 * at construction: results go to refreshExperiments, and snapshot changes (old and new, either of
 * which may be null) go to diffStates.
 */
package com.apptimize;

/** Hears of the engine's results and passes them on to ExperimentManager. */
class EngineListener {
    final ExperimentManager manager;

    EngineListener(ExperimentManager manager) {
        this.manager = manager;
    }

    /** New results: refresh analytics and results state. */
    void onResults(boolean enrolledTestsUnchanged, SnapshotData state) {
        ExperimentManager.refreshExperiments(manager, enrolledTestsUnchanged, state);
    }

    /** The enrolment snapshot changed: tell the listeners what changed. */
    void onSnapshotChanged(ExperimentSnapshot oldSnapshot, ExperimentSnapshot newSnapshot) {
        ExperimentManager.diffStates(manager, oldSnapshot, newSnapshot);
    }
}
