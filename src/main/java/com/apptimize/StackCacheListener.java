/*
 * Replaces the CallerChecker's per-thread stack cache on every settings change: an empty map when
 * caching is on, null when it is off, so cached stacks never outlive a change.
 */
package com.apptimize;

import java.util.HashMap;

/**
 * Told when the settings change: resets the caller checker's per-thread stack cache.
 */
class StackCacheListener {
    private final CallerChecker checker;

    StackCacheListener(CallerChecker checker) {
        this.checker = checker;
    }

    void onSettingsChanged(boolean shouldCache) {
        // Locks the checker itself, so the swap cannot interleave with other code synchronized on
        // it.
        synchronized (checker) {
            checker.stackCache = shouldCache ? new HashMap<Thread, StackTraceElement[]>() : null;
        }
    }
}
