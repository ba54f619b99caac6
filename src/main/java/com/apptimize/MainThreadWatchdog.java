/*
 * Background thread that tests whether the main thread is alive. Each round it posts a
 * CounterIncrementTask, sleeps, and then checks whether counter moved. If it did not, reportHang
 * captures the main thread's stack, logs it and reports it on the context's connection. cancel
 * only sets a flag, so the thread ends at its next check.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;

/**
 * The main-thread hang watchdog. It posts a counter increment to the main thread, sleeps
 * for the interval, and when the counter has not moved meanwhile the main thread is
 * blocked: the stacks are captured and reported, once per hang.
 */
class MainThreadWatchdog extends Thread {
    volatile int counter = 0;

    private final long intervalMs;
    private volatile boolean cancelled = false;

    MainThreadWatchdog(StackTraceReporter owner, long intervalMs) {
        this.intervalMs = intervalMs;
    }

    void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // reported holds the counter value of the last hang that was reported. During a stall
        // counter stays fixed, so the hang is reported once: if counter is stuck at 5, the first
        // check reports it and no report follows until counter moves.
        int reported = -1;
        while (!cancelled) {
            int before = counter;
            mainHandler.post(new CounterIncrementTask(this));
            try {
                Thread.sleep(intervalMs);
            } catch (InterruptedException e) {
                // An interrupt skips this round's check, and the loop tests cancelled again.
                continue;
            }
            if (cancelled) {
                break;
            }
            if (counter == before && reported != before) {
                reported = before;
                reportHang();
            }
        }
    }

    private void reportHang() {
        OrderedSet<Long> threadIds = new OrderedSet<>(this);
        threadIds.add(Looper.getMainLooper().getThread().getId());
        StackDump dump = StackTraceReporter.captureStacks(threadIds);
        SdkLog.warning(StackTraceReporter.tag, dump.toString());
        StackTraceReporter.context.getConnection().report(EventType.MAIN_THREAD_BLOCKED, dump.toString());
    }
}
