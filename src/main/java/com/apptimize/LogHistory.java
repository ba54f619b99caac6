/*
 * Static log recorder: recordLog formats each line and adds it to a CircularBuffer of 200 entries,
 * and getRecords copies the buffer out as a list. initialize only swaps the clock used for the
 * time stamps.
 */
package com.apptimize;

import java.util.List;

/**
 * Keeps the SDK's most recent log records, time-stamped by the context's clock, in a bounded buffer for diagnostics.
 * It works before {@link #initialize} (with the system clock) and never logs through SdkLog itself.
 */
final class LogHistory {
    private static final int CAPACITY = 200;

    private static final CircularBuffer<String> records = new CircularBuffer<>(CAPACITY);
    private static volatile Clock clock;

    private LogHistory() {
    }

    /** Sets the clock that time-stamps the records. */
    static void initialize(Clock sessionClock) {
        clock = sessionClock;
    }

    /** Records one log line: level tag, log tag, message and, when given, the throwable. */
    static void recordLog(String levelTag, String tag, String msg, Throwable tr) {
        // The volatile clock is read once, so a concurrent initialize cannot change it between the
        // null check and the call to now().
        Clock c = clock;
        long time = c != null ? c.now() : System.currentTimeMillis();
        StringBuilder line = new StringBuilder();
        // Example: time T, level W, tag Metadata and message done give the line "T W/Metadata:
        // done". When a throwable is given, its stack trace follows on the next lines.
        line.append(time).append(' ').append(levelTag).append('/').append(tag).append(": ").append(msg);
        if (tr != null) {
            line.append('\n').append(android.util.Log.getStackTraceString(tr));
        }
        records.add(line.toString());
    }

    /** The recorded lines, oldest first. */
    static List<String> getRecords() {
        return records.toList();
    }
}
