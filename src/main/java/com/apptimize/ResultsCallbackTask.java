/*
 * Task that first applies the new results state to the ExperimentManager, so that an optional
 * follow-up task runs against the updated state.
 */
package com.apptimize;

/** Completion of an evaluation: records the results state, then runs the caller's task. */
class ResultsCallbackTask extends SdkTask {
    final ExperimentManager manager;
    final SnapshotData state;
    final SdkTask next;

    ResultsCallbackTask(ExperimentManager manager, SnapshotData state, SdkTask next) {
        this.manager = manager;
        this.state = state;
        this.next = next;
    }

    @Override
    public void run() {
        ExperimentManager.applyUpdate(manager, state);
        // With no follow-up task, only the update is applied.
        if (next != null) {
            next.run();
        }
    }
}
