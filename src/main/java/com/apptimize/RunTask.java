/*
 * Task that only delegates run to the wrapped SdkTask, on whichever thread runs it.
 */
package com.apptimize;

/**
 * Runs a task as given; {@code ActivityTaskRunner.runTaskNow} runs it inside the runner's context.
 */
class RunTask extends SdkTask {
    private final SdkTask task;

    RunTask(ActivityTaskRunner runner, SdkTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.run();
    }
}
