package com.apptimize;

/**
 * Posted to a view: runs the task on the UI thread inside the runner's context.
 */
class WrappedTask extends Task2 {
    private final ActivityTaskRunner runner;
    private final Task2 task;

    WrappedTask(ActivityTaskRunner runner, Task2 task) {
        this.runner = runner;
        this.task = task;
    }

    @Override
    public void run() {
        runner.runTask(task);
    }
}
