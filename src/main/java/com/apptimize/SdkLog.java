/*
 * Routes SDK log calls to android.util.Log and to LogHistory. Each public method only fixes a
 * level, a forced flag and a local flag, then calls writeLog or writeLogWithThrowable. Unless
 * SdkFlags.debugLogging is on, only forced calls are written, under a fixed tag from messages, and
 * Local calls are never recorded in LogHistory. A message reaches logcat when debug logging is on
 * or its level passes the configured threshold. It is prefixed by a messages entry chosen by level
 * and by whether a throwable comes with it.
 */
package com.apptimize;

public class SdkLog {
    /**
     * The threshold compared by enum ordinal in both write methods; it defaults to VERBOSE and is
     * shared by all callers.
     */
    private static ApptimizeOptions.LogLevel logLevel = ApptimizeOptions.LogLevel.VERBOSE;
    /**
     * Twelve strings decoded once when the class loads. Entries 0 to 4 prefix messages with a
     * throwable, and 5 is the tag for those messages. Entries 6 to 9 and 11 prefix plain messages,
     * and 10 is their tag.
     */
    private static final String[] messages = new String[] {
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};

    // Strings are kept XOR-encoded and decoded when the class is loaded.
    private static String decode(String encoded) {
        // Each character is XORed with one of five keys chosen by its index modulo 5, and the
        // result is interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 81;
                    break;
                case 1:
                    key = 73;
                    break;
                case 2:
                    key = 117;
                    break;
                case 3:
                    key = 49;
                    break;
                default:
                    key = 64;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static void setLogLevel(ApptimizeOptions.LogLevel logLevel) {
        // Changes the threshold for all later calls from any caller.
        SdkLog.logLevel = logLevel;
    }

    private static Throwable truncateThrowable(Throwable throwable) {
        if (throwable == null) {
            return null;
        } else {
            // Rebuilds the chain by recursing through getCause, keeping each message and only the
            // top frame of each link. The copies are plain Throwables, so the original exception
            // types are lost. Example: an IOException with 40 frames, caused by an EOFException,
            // becomes two Throwables with one frame each.
            Throwable newThrowable = new Throwable(throwable.getMessage(), truncateThrowable(throwable.getCause()));
            // An empty trace stays empty, because indexing [0] on it would throw.
            if (throwable.getStackTrace().length == 0) {
                newThrowable.setStackTrace(new StackTraceElement[0]);
            } else {
                newThrowable.setStackTrace(new StackTraceElement[] { throwable.getStackTrace()[0] });
            }
            return newThrowable;
        }
    }

    public static String getStackTraceString(Throwable tr) {
        // Formats the full trace; unlike writeLogWithThrowable, it never truncates.
        return android.util.Log.getStackTraceString(tr);
    }

    /**
     * Plain variants: written only when SdkFlags.debugLogging is on, and then also recorded in
     * LogHistory.
     */
    public static void debug(String tag, String msg) {
        writeLog(ApptimizeOptions.LogLevel.DEBUG, false, false, tag, msg);
    }

    public static void debug(String tag, String msg, Throwable tr) {
        writeLogWithThrowable(ApptimizeOptions.LogLevel.DEBUG, false, false, tag, msg, tr);
    }

    public static void error(String tag, String msg) {
        writeLog(ApptimizeOptions.LogLevel.ERROR, false, false, tag, msg);
    }

    public static void error(String tag, String msg, Throwable tr) {
        writeLogWithThrowable(ApptimizeOptions.LogLevel.ERROR, false, false, tag, msg, tr);
    }

    public static void info(String tag, String msg) {
        writeLog(ApptimizeOptions.LogLevel.INFO, false, false, tag, msg);
    }

    public static void info(String tag, String msg, Throwable tr) {
        writeLogWithThrowable(ApptimizeOptions.LogLevel.INFO, false, false, tag, msg, tr);
    }

    public static void verbose(String tag, String msg) {
        writeLog(ApptimizeOptions.LogLevel.VERBOSE, false, false, tag, msg);
    }

    public static void warning(String tag, String msg) {
        writeLog(ApptimizeOptions.LogLevel.WARNING, false, false, tag, msg);
    }

    public static void warning(String tag, String msg, Throwable tr) {
        writeLogWithThrowable(ApptimizeOptions.LogLevel.WARNING, false, false, tag, msg, tr);
    }

    /**
     * Forced variants: written even without debug logging, under the fixed tag, and recorded in
     * LogHistory.
     */
    public static void debugForced(String tag, String msg) {
        writeLog(ApptimizeOptions.LogLevel.DEBUG, true, false, tag, msg);
    }

    public static void errorForced(String tag, String msg) {
        writeLog(ApptimizeOptions.LogLevel.ERROR, true, false, tag, msg);
    }

    public static void errorForced(String tag, String msg, Throwable tr) {
        writeLogWithThrowable(ApptimizeOptions.LogLevel.ERROR, true, false, tag, msg, tr);
    }

    public static void infoForced(String tag, String msg) {
        writeLog(ApptimizeOptions.LogLevel.INFO, true, false, tag, msg);
    }

    public static void infoForced(String tag, String msg, Throwable tr) {
        writeLogWithThrowable(ApptimizeOptions.LogLevel.INFO, true, false, tag, msg, tr);
    }

    public static void verboseForced(String tag, String msg) {
        writeLog(ApptimizeOptions.LogLevel.VERBOSE, true, false, tag, msg);
    }

    public static void warningForced(String tag, String msg) {
        writeLog(ApptimizeOptions.LogLevel.WARNING, true, false, tag, msg);
    }

    public static void warningForced(String tag, String msg, Throwable tr) {
        writeLogWithThrowable(ApptimizeOptions.LogLevel.WARNING, true, false, tag, msg, tr);
    }

    /**
     * Local variants: like the plain ones, but never recorded in LogHistory.
     */
    public static void debugLocal(String tag, String msg) {
        writeLog(ApptimizeOptions.LogLevel.DEBUG, false, true, tag, msg);
    }

    public static void debugLocal(String tag, String msg, Throwable tr) {
        writeLogWithThrowable(ApptimizeOptions.LogLevel.DEBUG, false, true, tag, msg, tr);
    }

    public static void errorLocal(String tag, String msg) {
        writeLog(ApptimizeOptions.LogLevel.ERROR, false, true, tag, msg);
    }

    public static void errorLocal(String tag, String msg, Throwable tr) {
        writeLogWithThrowable(ApptimizeOptions.LogLevel.ERROR, false, true, tag, msg, tr);
    }

    public static void infoLocal(String tag, String msg) {
        writeLog(ApptimizeOptions.LogLevel.INFO, false, true, tag, msg);
    }

    public static void infoLocal(String tag, String msg, Throwable tr) {
        writeLogWithThrowable(ApptimizeOptions.LogLevel.INFO, false, true, tag, msg, tr);
    }

    public static void warningLocal(String tag, String msg) {
        writeLog(ApptimizeOptions.LogLevel.WARNING, false, true, tag, msg);
    }

    public static void warningLocal(String tag, String msg, Throwable tr) {
        writeLogWithThrowable(ApptimizeOptions.LogLevel.WARNING, false, true, tag, msg, tr);
    }

    /**
     * Forced local variants: written without debug logging under the fixed tag, but never recorded
     * in LogHistory.
     */
    public static void debugForcedLocal(String tag, String msg) {
        writeLog(ApptimizeOptions.LogLevel.DEBUG, true, true, tag, msg);
    }

    public static void errorForcedLocal(String tag, String msg) {
        writeLog(ApptimizeOptions.LogLevel.ERROR, true, true, tag, msg);
    }

    public static void errorForcedLocal(String tag, String msg, Throwable tr) {
        writeLogWithThrowable(ApptimizeOptions.LogLevel.ERROR, true, true, tag, msg, tr);
    }

    public static void infoForcedLocal(String tag, String msg) {
        writeLog(ApptimizeOptions.LogLevel.INFO, true, true, tag, msg);
    }

    public static void verboseForcedLocal(String tag, String msg) {
        writeLog(ApptimizeOptions.LogLevel.VERBOSE, true, true, tag, msg);
    }

    public static void warningForcedLocal(String tag, String msg) {
        writeLog(ApptimizeOptions.LogLevel.WARNING, true, true, tag, msg);
    }

    public static void warningForcedLocal(String tag, String msg, Throwable tr) {
        writeLogWithThrowable(ApptimizeOptions.LogLevel.WARNING, true, true, tag, msg, tr);
    }

    private static void writeLog(ApptimizeOptions.LogLevel logLevel, boolean forced, boolean localOnly, String tag, String msg) {
        if (SdkFlags.debugLogging || forced) {
            // Outside debug logging, the caller's tag is replaced, so both LogHistory and logcat
            // see the fixed tag.
            if (!SdkFlags.debugLogging) {
                tag = messages[10];
            }
            if (!localOnly) {
                // Recorded before the threshold check and regardless of its result, so LogHistory
                // can hold messages that logcat did not show.
                LogHistory.recordLog(logLevel.getTag(), tag, msg, null);
            }
            // Passes when the threshold's ordinal is not greater than the level's; equal levels
            // pass. Example: with threshold ERROR, errorForced("X", "boom") goes to Log.e with the
            // messages[8] prefix. A level outside the five cases writes nothing.
            if (SdkFlags.debugLogging || (SdkLog.logLevel.ordinal() <= logLevel.ordinal())) {
                switch (logLevel) {
                    case VERBOSE:
                    {
                        android.util.Log.v(tag, messages[7] + msg);
                        break;
                    }
                    case DEBUG:
                    {
                        android.util.Log.d(tag, messages[6] + msg);
                        break;
                    }
                    case INFO:
                    {
                        android.util.Log.i(tag, messages[11] + msg);
                        break;
                    }
                    case WARNING:
                    {
                        android.util.Log.w(tag, messages[9] + msg);
                        break;
                    }
                    case ERROR:
                    {
                        android.util.Log.e(tag, messages[8] + msg);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Same flow as writeLog, carrying a throwable. It uses its own fixed tag, messages[5], and its
     * own prefixes, entries 0 to 4.
     */
    private static void writeLogWithThrowable(ApptimizeOptions.LogLevel logLevel, boolean forced, boolean localOnly, String tag, String msg, Throwable tr) {
        if (SdkFlags.debugLogging || forced) {
            if (!SdkFlags.debugLogging) {
                tag = messages[5];
            }
            // While HookManager reports active calls and debug logging is off, the throwable is
            // cut to one frame per cause before LogHistory or logcat receives it. A null throwable
            // stays null.
            if (HookManager.hasActiveCalls() && !SdkFlags.debugLogging) {
                tr = truncateThrowable(tr);
            }
            if (!localOnly) {
                LogHistory.recordLog(logLevel.getTag(), tag, msg, tr);
            }
            if (SdkFlags.debugLogging || (SdkLog.logLevel.ordinal() <= logLevel.ordinal())) {
                switch (logLevel) {
                    case VERBOSE:
                    {
                        android.util.Log.v(tag, messages[3] + msg, tr);
                        break;
                    }
                    case DEBUG:
                    {
                        android.util.Log.d(tag, messages[1] + msg, tr);
                        break;
                    }
                    case INFO:
                    {
                        android.util.Log.i(tag, messages[4] + msg, tr);
                        break;
                    }
                    case WARNING:
                    {
                        android.util.Log.w(tag, messages[2] + msg, tr);
                        break;
                    }
                    case ERROR:
                    {
                        android.util.Log.e(tag, messages[0] + msg, tr);
                        break;
                    }
                }
            }
        }
    }

    public static int debugFlag = 0;
}
