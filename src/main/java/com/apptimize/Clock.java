/*
 * Wraps Android's time sources so callers read wall time and a monotonic interval clock through
 * one object.
 */
package com.apptimize;

import android.os.SystemClock;

/**
 * The SDK's time source: wall-clock time and monotonic elapsed time.
 */
public class Clock {

    public Clock() {
    }

    public long getElapsed() {
        // Keeps counting through deep sleep and ignores changes to the wall clock, so it suits
        // measuring intervals.
        return SystemClock.elapsedRealtime();
    }

    public long getTime() {
        // Same value as now(); both read the wall clock, which can jump.
        return System.currentTimeMillis();
    }

    public long now() {
        return System.currentTimeMillis();
    }
}
