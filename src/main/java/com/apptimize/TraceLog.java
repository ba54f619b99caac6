/*
 * Each write formats one line and appends it to both writers, each under that writer's own lock.
 * It then submits a FlushStreamsTask to the background executor unless flushScheduled is already
 * true. The static output field is the switch that log goes through, while beginActivity and
 * endActivity are instance calls on whichever TraceLog the caller holds.
 */
package com.apptimize;

import java.io.IOException;
import java.io.Writer;

/**
 * Optional developer trace log, written to a main and a secondary stream and flushed in the
 * background shortly after each write. Tracing is off while {@link #output} is null.
 */
final class TraceLog {
    static final String TAG = TraceLog.class.getSimpleName();

    /** The trace log that {@link #log(String)} writes to; null while tracing is off. */
    static volatile TraceLog output = null;

    /** Told when activity work starts and ends; null while tracing is off. */
    static volatile TraceLog tracer = null;

    final Writer mainOutput;
    final Writer secondaryOutput;
    volatile boolean flushScheduled = false;

    TraceLog(Writer mainOutput, Writer secondaryOutput) {
        this.mainOutput = mainOutput;
        this.secondaryOutput = secondaryOutput;
    }

    static void log(String message) {
        // The field is read once into a local, so a concurrent reset to null between the check and
        // the call cannot cause a NullPointerException.
        TraceLog log = output;
        if (log != null) {
            log.write(message);
        }
    }

    void beginActivity(ActivityWork work) {
        write("begin activity work " + work);
    }

    void endActivity() {
        write("end activity work");
    }

    private void write(String message) {
        // The line is the current epoch time in milliseconds, then the thread name in brackets,
        // then the message; for example, endActivity on the main thread yields a line ending in
        // "[main] end activity work".
        String line = System.currentTimeMillis() + " [" + Thread.currentThread().getName() + "] " + message + "\n";
        writeTo(mainOutput, line);
        writeTo(secondaryOutput, line);
        // Checking and setting the flag under this object's lock lets only one of several
        // concurrent writers submit a flush. This class never clears the flag itself, so while it
        // is true, writes only append.
        synchronized (this) {
            if (flushScheduled) {
                return;
            }
            flushScheduled = true;
        }
        Config.backgroundExecutor.submit(new FlushStreamsTask(this));
    }

    private static void writeTo(Writer writer, String line) {
        // A null writer is skipped, so either stream may be absent.
        if (writer == null) {
            return;
        }
        synchronized (writer) {
            try {
                writer.write(line);
            } catch (IOException e) {
                // Write failures are logged, not rethrown, so tracing never breaks the caller.
                SdkLog.errorForced(TAG, "Could not write the trace log", e);
            }
        }
    }
}
