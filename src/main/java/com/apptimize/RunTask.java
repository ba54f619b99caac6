package com.apptimize;

/**
 * Runs a task as given; {@code ActivityTaskRunner.runTaskNow} runs it inside the runner's context.
 */
class RunTask extends Task2 {
    private final Task2 task;

    RunTask(ActivityTaskRunner runner, Task2 task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.run();
    }
}
