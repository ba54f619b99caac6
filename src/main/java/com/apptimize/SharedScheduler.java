/*
 * Holds one process-wide single-threaded scheduler, so tasks scheduled on DEFAULT run one at a
 * time, in order of their due times.
 */
package com.apptimize;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The shared scheduler on which delayed and debounced tasks run.
 */
final class SharedScheduler {
    static final ScheduledExecutorService DEFAULT = Executors.newSingleThreadScheduledExecutor();

    private SharedScheduler() {
    }
}
