/*
 * Wraps ExperimentManager.adjustPendingCount as steps of +1 and -1. Each begin must be matched by
 * exactly one end, or the count stays above zero.
 */
package com.apptimize;

/** Counts the operations in flight; the engine is flushed when the count returns to zero. */
public class OperationCounter {
    final ExperimentManager manager;

    OperationCounter(ExperimentManager manager) {
        this.manager = manager;
    }

    /** An operation has started. */
    public void begin() {
        ExperimentManager.adjustPendingCount(manager, 1);
    }

    /** An operation has finished. */
    public void end() {
        ExperimentManager.adjustPendingCount(manager, -1);
    }
}
