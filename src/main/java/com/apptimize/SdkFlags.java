/*
 * Static, mutable switches read directly by other classes, such as SdkLog. They must be set before
 * the code that reads them runs.
 */
package com.apptimize;

/**
 * Debug and test switches of the SDK. All are off in a release build; a debug build or a test may switch them on.
 */
final class SdkFlags {
    /** Debug assertions and debug-only fallbacks. */
    static boolean enabled = false;
    /** Writes the on-device debug log ({@link DebugLog}). */
    static boolean debugLogEnabled = false;
    /** Logs every message with its own tag, whatever the log level. */
    static boolean debugLogging = false;
    /** Keeps the state cache file on external storage. */
    static boolean useExternalDataDir = false;
    /** Checks values given to other processes for serializability. */
    static boolean debugChecks = false;
    /** Describes the text of views when views are described. */
    static boolean describeViewText = false;
    /** Traces calls made by view bindings. */
    static boolean traceBindingCalls = false;
    /** When above zero, counts down package-info reads; a test uses it to simulate a failed read. */
    static int packageInfoFailureCountdown = 0;

    private SdkFlags() {
    }
}
