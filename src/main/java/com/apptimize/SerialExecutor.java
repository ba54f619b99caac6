/*
 * Each submission is wrapped so that its finally block starts the next queued task. active holds
 * the wrapper currently handed to the backing executor, and execute and scheduleNext both lock
 * this instance.
 */
package com.apptimize;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/**
 * Runs submitted tasks one at a time, in submission order, on a backing executor.
 * A failing task is logged and does not stop the queue.
 */
class SerialExecutor implements Executor {
    private static final String TAG = SerialExecutor.class.getSimpleName();

    private final Executor backing;
    private final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
    private Runnable active;

    SerialExecutor(Executor backing) {
        this.backing = backing;
    }

    @Override
    public synchronized void execute(final Runnable r) {
        tasks.add(new Runnable() {
            @Override
            public void run() {
                try {
                    r.run();
                } catch (Throwable t) {
                    SdkLog.errorForced(TAG, "Queued task failed", t);
                } finally {
                    scheduleNext();
                }
            }
        });
        // The chain is started only when nothing is running; otherwise the running task's finally
        // picks this one up, which keeps one task at a time even on a multi-threaded backing
        // executor.
        if (active == null) {
            scheduleNext();
        }
    }

    private synchronized void scheduleNext() {
        // An empty queue sets active to null, so the next execute restarts the chain.
        active = tasks.poll();
        if (active != null) {
            backing.execute(active);
        }
    }
}
