/*
 * Static, process-wide debug logger that only does anything when SdkFlags.debugLogEnabled is set
 * and enable() has been called. init stores the action queue, context, experiment manager and
 * view-root tracker, and starts a heartbeat timer. Each logging method builds a JSONObject and
 * hands it to write. write opens an append-mode file in the app's files directory on first use,
 * pretty-prints the JSON and writes one file line per chunk, each tagged with the session number
 * and a running line counter. close logs a final stack trace, disables logging and drops the
 * writer so a later write reopens the file.
 */
package com.apptimize;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DebugLog {
    /**
     * Built once at class load; every other member reads its entries by index.
     */
    private static final String[] STRINGS = decode(
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "");

    static final String TAG = DebugLog.class.getSimpleName();
    /**
     * queue, context, experimentManager and viewRoot stay null until init runs with the debug flag
     * on, and write returns early while context is null.
     */
    private static ActionQueue queue = null;
    private static Context context = null;
    private static ExperimentManager experimentManager = null;
    static boolean enabled = false;
    private static boolean sentUserInfo = false;
    /**
     * Cleared by resetIdleSeconds.
     */
    static long idleSeconds = 0;
    private static Timer heartbeatTimer = null;
    /**
     * Opened lazily by write and shared by every logging call; close sets it back to null.
     */
    private static OutputStreamWriter logWriter = null;
    /**
     * Grows by one per written file line and is not reset by close, so numbering continues across
     * reopenings of the file.
     */
    private static int lineCounter = 0;
    private static int sessionId = 0;

    public static void init(ActionQueue queue_,
                            Context context_,
                            ExperimentManager experimentManager_,
                            ActivityRootTracker viewRoot_) {
        // With the flag off nothing is stored, context stays null, and write never touches the
        // file.
        if (SdkFlags.debugLogEnabled) {
            queue = queue_;
            context = context_;
            experimentManager = experimentManager_;
            viewRoot = viewRoot_;

            // Only the first init creates the timer, so repeated calls replace the collaborators
            // without starting a second heartbeat; the task runs after one second and then every
            // 1000 ms.
            if (heartbeatTimer == null) {
                heartbeatTimer = new Timer();
                heartbeatTimer.schedule(new HeartbeatTask(), 1000, 1000);
            }
        }
    }

    public static void enable() {
        enabled = true;
    }

    public static void close() {
        // Must run before enabled is cleared, because logStackTrace returns immediately once
        // logging is disabled.
        logStackTrace(STRINGS[3]);
        enabled = false;
        if (logWriter != null) {
            try {
              logWriter.close();
            } catch (IOException ex) {
                // ignore exceptions
            } finally {
                // Cleared even when close throws, so the next write opens a fresh writer rather
                // than reusing a broken one.
                logWriter = null;
            }
        }
    }

    /**
     * Dereferenced by logUserInfo, so that method needs init to have run with the flag on.
     */
    private static ActivityRootTracker viewRoot;

    public static void resetIdleSeconds() {
        idleSeconds = 0;
    }

    public static void logUserInfo() {
        if (! SdkFlags.debugLogEnabled) return;

        if (enabled) {
            Log.i(TAG, STRINGS[2]);

            // The rule set is logged at most once; if toJson throws, sentUserInfo stays false and
            // the next call retries.
            if (!sentUserInfo) {
                RuleSet engineState = experimentManager.getEngineState();
                if (engineState != null) {
                    try {
                        logItems(STRINGS[0], engineState.getRules());
                        sentUserInfo = true;
                    } catch (JSONException e) {
                        // ignore
                    }
                }
            }

            // Unlike the rules, the experiment entries are logged on every call.
            ExperimentSnapshot experimentState = experimentManager.getExperimentState();
            if (experimentState != null) {
                logItems(STRINGS[1], experimentState.getEntries());
            }

            viewRoot.getReporter().report();
        }
    }

    public static void logKeyValue(String key, Object object) {
        logData(key, object, null, null);
    }

    /**
     * A null object is logged as the fallback text in STRINGS[5], and a value containing either
     * marker string is dropped entirely. Extra parameters are keyed by their array index with null
     * entries skipped, so {a, null, b} produces keys "0" and "2". If JSON building fails, an empty
     * object is still written so a line appears.
     */
    public static void logData(String key, Object object, Object param1, Object[] params2to9) {
        if (! SdkFlags.debugLogEnabled) return;

        if (!enabled) return;

        String stringValue = (object == null)? STRINGS[5] : object.toString();
        if (stringValue.contains(STRINGS[6]) || stringValue.contains(STRINGS[4])) return;

        JSONObject obj;
        try {
            obj = new JSONObject().put(key, stringValue);
            if (param1 != null) {
                obj.put("", param1.toString());
            }
            if (params2to9 != null) {
                for (int i = 0; i < params2to9.length; i++) {
                    if (params2to9[i] != null) {
                        obj.put("" + i, params2to9[i].toString());
                    }
                }
            }
            write("", obj);
        } catch (JSONException e) {
            obj = new JSONObject();
            write("", obj);
        }
    }

    public static void logValueWithStack(String key, Object object) {
        logDataWithStack(key, object, null, null);
    }

    /**
     * Behaves like logData but also records the calling thread's current stack trace alongside the
     * value.
     */
    public static void logDataWithStack(String key, Object object, Object param1, Object[] params2to9) {
        if (! SdkFlags.debugLogEnabled) return;

        if (!enabled) return;

        String stringValue = (object == null)? STRINGS[13] : object.toString();
        if (stringValue.contains(STRINGS[14]) || stringValue.contains(STRINGS[12])) return;

        JSONObject obj;
        try {
            obj = new JSONObject().put(key, stringValue).put(STRINGS[15], Arrays.toString(Thread.currentThread().getStackTrace()));
            if (param1 != null) {
                obj.put("", param1.toString());
            }
            if (params2to9 != null) {
                for (int i = 0; i < params2to9.length; i++) {
                    if (params2to9[i] != null) {
                        obj.put("" + i, params2to9[i].toString());
                    }
                }
            }
            write("", obj);
        } catch (JSONException e) {
            obj = new JSONObject();
            write("", obj);
        }
    }

    public static void logStackTrace(String key) {
        if (! SdkFlags.debugLogEnabled) return;

        if (!enabled) return;

        JSONObject obj;
        try {
            obj = new JSONObject().put(STRINGS[11], key).put(STRINGS[10], Arrays.toString(Thread.currentThread().getStackTrace()));
            write("", obj);
        } catch (JSONException e) {
            obj = new JSONObject();
            write("", obj);
        }
    }

    /**
     * Each item is converted with toJson. One failing item abandons the whole array, and an empty
     * object is written in its place.
     */
    public static void logItems(String key, List<JsonConverter> items) {
      if (!SdkFlags.debugLogEnabled) { return; }

      if (!enabled) { return; }

      try {
        JSONArray a = new JSONArray();
        for (JsonConverter item : items) {
          a.put(item.toJson());
        }
        JSONObject obj = new JSONObject()
          .put(STRINGS[8], key)
          .put(STRINGS[7], Arrays.toString(Thread.currentThread().getStackTrace()))
          .put(STRINGS[9], a);
        write("", obj);
      } catch (JSONException e) {
        JSONObject obj = new JSONObject();
        write("", obj);
      }
    }

    /**
     * Synchronized on the class so that the lines of concurrent callers do not interleave and
     * lineCounter stays consistent.
     */
    public static synchronized void write(String prefix, JSONObject data) {
        if (! SdkFlags.debugLogEnabled) return;

        if (!enabled) return;
        if (context == null) return;

        String linePrefix = "" + prefix + sessionId + "" + lineCounter + "";

        // The logStackTrace call below re-enters write on the same lock. That works because Java
        // monitors are reentrant and logWriter is already set by then, so the nested call skips
        // this block. sessionId is taken from the queue's sender each time the file is opened.
        if (logWriter == null) {
            try {
                SdkLog.infoLocal(TAG, STRINGS[18] + context.getFilesDir().getAbsolutePath());
                File logFile = new File(context.getFilesDir().getAbsolutePath(), STRINGS[16]);
                logWriter = new OutputStreamWriter(new FileOutputStream(logFile, true), STRINGS[23]);
                System.out.println(STRINGS[24] + logWriter + STRINGS[19] + logFile);
                sessionId = queue.getSender().getSessionNumber();
                logStackTrace(STRINGS[26] + (sessionId));
            } catch (Exception e) {
                // Writer failing is not fatal
                SdkLog.infoLocal(TAG, STRINGS[17], e);

            }
        }
        if (logWriter != null) {
            try {
                // The object is indented by four spaces and split into chunks, each written as its
                // own file line. An object of three chunks written at counter 10 gets lines
                // numbered 10, 11 and 12.
                String jsonAsString = data.toString(4);
                String[] chunks = jsonAsString.split(STRINGS[25]);
                for (int i = 0; i < chunks.length; i++) {
                    String chunk = chunks[i];
                    String outputString = "" + prefix + sessionId + "" + lineCounter + STRINGS[22] + chunk;
                    lineCounter++;
                    if (logWriter != null) {
                        try {
                            logWriter.write(outputString + "\n");
                        } catch (Exception e) {
                            // Write failing is not fatal
                        }
                    }
                }
                // The file is flushed once per object rather than once per line.
                try {
                    logWriter.flush();
                } catch (Exception e) {
                    // Flush failing is not fatal
                }
            } catch (JSONException e) {
                // If serialization fails, nothing reaches the file and the counter is unchanged;
                // only the local SDK log records it.
                SdkLog.infoLocal(TAG, STRINGS[21] + prefix + STRINGS[20] + data, e);
            }
        }

        if (prefix.startsWith("")) {
            sentUserInfo = true;
        }
        if (!prefix.startsWith("")) {
            resetIdleSeconds();
        }
    }

    // Decodes the obfuscated string table by XOR with a repeating five-value mask.
    private static String[] decode(String... encoded) {
        // Each character is XORed with a mask chosen by its position modulo 5; for example,
        // position 7 gives 7 % 5 = 2 and uses 66. The output keeps the input's order and count.
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                switch (pos % 5) {
                    case 0:
                        mask = 77;
                        break;
                    case 1:
                        mask = 125;
                        break;
                    case 2:
                        mask = 66;
                        break;
                    case 3:
                        mask = 91;
                        break;
                    default:
                        mask = 84;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
            }
            decoded[n] = new String(chars).intern();
        }
        return decoded;
    }
}
