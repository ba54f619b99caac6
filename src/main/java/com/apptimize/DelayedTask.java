/*
 * Caps how far requests can push the task back, so a steady stream of requests cannot postpone it
 * forever. Capping and scheduling run under the same lock, so firstRequest and the schedule change
 * together.
 */
package com.apptimize;

import java.util.concurrent.ScheduledExecutorService;

/**
 * A debounced scheduler with a cap: requests may postpone the task, but never past the
 * first pending request plus the maximum delay (no cap when the maximum is null).
 */
class DelayedTask extends DelayedScheduler {
    private final Long maxDelayMs;
    private final Clock clock;
    private long firstRequest = -1L;

    DelayedTask(ScheduledExecutorService executor, SdkTask task, Long maxDelayMs, Clock clock) {
        super(executor, task);
        this.maxDelayMs = maxDelayMs;
        this.clock = clock;
    }

    @Override
    public void scheduleIfSooner(long delay) {
        synchronized (lock) {
            super.scheduleIfSooner(capped(delay));
        }
    }

    @Override
    public void rescheduleIfLater(long delay) {
        synchronized (lock) {
            super.rescheduleIfLater(capped(delay));
        }
    }

    /**
     * Example: with a 5000 ms maximum, a window opened at 1000 ms and a request at 4000 ms asking
     * for 3000 ms, the delay becomes min(3000, 1000 + 5000 - 4000) = 2000 ms. Once the window has
     * expired, the result is clamped to 0 and the task runs at once.
     */
    private long capped(long delay) {
        if (maxDelayMs == null) {
            return delay;
        }
        long now = clock.getElapsed();
        // A new window opens with the first request after the previous run started
        if (firstRequest < 0 || runStarted) {
            firstRequest = now;
        }
        return Math.max(0L, Math.min(delay, firstRequest + maxDelayMs - now));
    }
}
