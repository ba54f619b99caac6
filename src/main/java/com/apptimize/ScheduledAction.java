/*
 * Marks the DelayedScheduler's run as started, then runs the scheduler's task.
 */
package com.apptimize;

/**
 * The scheduled run of a DelayedScheduler: marks the run as started, then runs the task.
 */
class ScheduledAction extends SdkTask {
    final DelayedScheduler scheduler;

    ScheduledAction(DelayedScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        // runStarted is set under scheduler.lock, but the task runs outside the lock.
        synchronized (scheduler.lock) {
            scheduler.runStarted = true;
        }
        scheduler.task.run();
    }
}
