/*
 * A task that, when run, passes its wrapped task to runner.runTask instead of running it directly.
 */
package com.apptimize;

/**
 * Posted to a view: runs the task on the UI thread inside the runner's context.
 */
class WrappedTask extends SdkTask {
    private final ActivityTaskRunner runner;
    private final SdkTask task;

    WrappedTask(ActivityTaskRunner runner, SdkTask task) {
        this.runner = runner;
        this.task = task;
    }

    @Override
    public void run() {
        runner.runTask(task);
    }
}
