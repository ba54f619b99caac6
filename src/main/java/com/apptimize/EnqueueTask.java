package com.apptimize;

/**
 * Runs on the runner's background queue: runs the task inside the runner's context.
 */
class EnqueueTask extends Task2 {
    private final ActivityTaskRunner runner;
    private final Task2 task;

    EnqueueTask(ActivityTaskRunner runner, Task2 task) {
        this.runner = runner;
        this.task = task;
    }

    @Override
    public void run() {
        runner.runTask(task);
    }
}
