/*
 * Defers a task to the runner: when this task runs, it hands the wrapped task to runTask of the
 * same runner.
 */
package com.apptimize;

/**
 * Runs on the runner's background queue: runs the task inside the runner's context.
 */
class EnqueueTask extends SdkTask {
    private final ActivityTaskRunner runner;
    private final SdkTask task;

    EnqueueTask(ActivityTaskRunner runner, SdkTask task) {
        this.runner = runner;
        this.task = task;
    }

    @Override
    public void run() {
        runner.runTask(task);
    }
}
