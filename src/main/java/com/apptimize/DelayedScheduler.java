package com.apptimize;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
* Defines a class which will schedule an arbitrary task.
*/
public class DelayedScheduler {
    final Object lock = new Object();
    private final ScheduledExecutorService executor;
    final SdkTask task;
    private boolean cancelled;
    private ScheduledFuture<?> future;
    boolean runStarted;

    /**
     * @param executor  the executor which you wish to schedule tasks on.
     * @param task      the task to schedule.
     */
    DelayedScheduler(ScheduledExecutorService executor, SdkTask task) {
        this.executor = executor;
        this.task = task;
    }

    /**
     * Schedule the task immediately.
     */
    public void scheduleNow() {
        scheduleIfSooner(0);
    }

    /**
     * Schedule the task if the delay period is sooner than what was originally scheduled.
     *
     * @param delay     how far into the future to schedule the task. After delay (milliseconds) the
     *                  task will be run.
     */
    public void scheduleIfSooner(final long delay) {
        synchronized (lock) {
            if (cancelled) {
                return;
            }
            if (future != null) {
                if (future.getDelay(TimeUnit.MILLISECONDS) <= delay) {
                    if (!runStarted) {
                        return;
                    }
                } else {
                    future.cancel(false);
                }
            }
            schedule(delay);
        }
    }

    /**
     * Reschedule the task if the new delay is later than the currently scheduled one.
     *
     * @param delay     how far into the future to schedule the task. After delay (milliseconds) the
     *                  task will be run.
     */
    public void rescheduleIfLater(final long delay) {
        synchronized (lock) {
            if (cancelled) {
                return;
            }
            if (future != null) {
                if (future.getDelay(TimeUnit.MILLISECONDS) <  delay) {
                    future.cancel(false);
                    if (!Settings.flag) {
                        schedule(delay);
                        return;
                    }
                }
                if (!runStarted) {
                    return;
                }
            }
            schedule(delay);
        }
    }

    /**
     * Cancel the scheduled task.
     */
    public void cancel() {
        synchronized (lock) {
            cancelled = true;
            if (future != null) {
                future.cancel(false);
                future = null;
            }
        }
    }

    private void schedule(long delay) {
        runStarted = false;
        future = executor.schedule(new ScheduledAction(this), delay, TimeUnit.MILLISECONDS);
    }
}
