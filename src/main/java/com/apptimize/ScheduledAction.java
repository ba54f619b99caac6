package com.apptimize;

/**
 * The scheduled run of a DelayedScheduler: marks the run as started, then runs the task.
 */
class ScheduledAction extends Task2 {
    final DelayedScheduler outer;

    ScheduledAction(DelayedScheduler outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        synchronized (outer.lock) {
            outer.scheduled = true;
        }
        outer.task.run();
    }
}
