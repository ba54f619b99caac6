/*
 * Runs an SdkTask with its failures contained, in one of two ways. The instance method submits it
 * to the pool, where the pooled Runnable calls the static method, and the static method runs the
 * task inline and logs any Throwable under the given tag.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;

/**
 * Runs tasks on an executor, or inline, catching and logging whatever they throw.
 */
class TaskExecutor {
    private static final String TAG = TaskExecutor.class.getSimpleName();

    private final ExecutorService executorService;

    TaskExecutor(ExecutorService executorService) {
        this.executorService = executorService;
    }

    /** Runs the task on this executor's thread pool. */
    void execute(final SdkTask task) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                TaskExecutor.execute(TAG, task);
            }
        });
    }

    /** Runs the task on the calling thread; anything it throws is logged under the tag. */
    static void execute(String tag, SdkTask task) {
        // Catching Throwable, Errors included, keeps a failing task from killing the pool thread
        // or propagating to the caller.
        try {
            task.run();
        } catch (Throwable t) {
            SdkLog.errorForced(tag, "Task failed", t);
        }
    }
}
