/*
 * Both entry points share one static instance. execute runs a task inline under the global LOCK.
 * dispatch wraps the task in a PendingRequest and either queues it or hands it to the executor
 * inside a RequestRunner, which calls execute in turn, so background and inline work never
 * overlap. The pending list and the executor field are guarded by the instance's monitor. Until
 * start supplies an executor, no dispatched task runs.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Runs the public API calls' work: execute() runs it at once on the caller's thread
 * under one SDK lock; dispatch() hands it to the SDK's background executor, keeping
 * it queued (as PendingRequest records) until setup has provided that executor.
 */
public class Dispatcher {
    private static final String TAG = Dispatcher.class.getSimpleName();
    /**
     * One lock covers every task, inline or dispatched, so SDK work runs one task at a time.
     */
    private static final Object LOCK = new Object();
    private static final Dispatcher instance = new Dispatcher();

    private final List<PendingRequest> pending = new ArrayList<PendingRequest>();
    private Executor executor;

    Dispatcher() {
    }

    static void execute(SdkTask r) {
        synchronized (LOCK) {
            try {
                r.run();
            } catch (Throwable t) {
                SdkLog.errorForced(TAG, "API call failed", t);
            }
        }
    }

    static void dispatch(SdkTask r) {
        instance.submit(new PendingRequest(instance, r));
    }

    /**
     * Called at setup: from now on dispatched work runs on the given executor, starting with the queued requests.
     */
    static void start(Executor executor) {
        instance.setExecutor(executor);
    }

    private void setExecutor(Executor executor) {
        List<PendingRequest> queued;
        // Swapping in the executor and draining the queue are one locked step, so a concurrent
        // submit either lands in the drained list or sees the new executor; the handoff itself
        // runs outside the lock.
        synchronized (this) {
            this.executor = executor;
            queued = new ArrayList<PendingRequest>(pending);
            pending.clear();
        }
        for (PendingRequest request : queued) {
            executor.execute(new RequestRunner(request));
        }
    }

    private void submit(PendingRequest request) {
        Executor target;
        synchronized (this) {
            target = executor;
            // With no executor yet, the request waits in pending until start drains it.
            if (target == null) {
                pending.add(request);
                return;
            }
        }
        target.execute(new RequestRunner(request));
    }

    private static final class RequestRunner implements Runnable {
        private final PendingRequest request;

        RequestRunner(PendingRequest request) {
            this.request = request;
        }

        @Override
        public void run() {
            SdkTask task;
            // A request already marked finished is not run again; finished and task are read under
            // the request's monitor because they change together below.
            synchronized (request) {
                if (request.finished) {
                    return;
                }
                task = request.task;
            }
            execute(task);
            synchronized (request) {
                // execute swallows task failures, so this point is reached after a failing task as
                // well; clearing task drops the reference to the finished work.
                request.finished = true;
                request.task = null;
            }
        }
    }
}
