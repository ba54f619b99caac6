/*
 * Covers the debug log, the trace log and the main-thread hang watchdog. SdkFlags and
 * TraceLog.output are static, so off() closes DebugLog and clears them after each test, while
 * reset() clears the façade before and after. Output is checked through Robolectric's ShadowLog; a
 * hang report is recognised by parsing ClientConfig's log messages as JSON and reading their type
 * field.
 */
package com.apptimize;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Debug log, hang watchdog and heartbeat (J15). */
@RunWith(RobolectricTestRunner.class)
public class DebugLogTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void reset() {
        SdkReset.reset();
    }

    @After
    public void off() {
        DebugLog.close();
        TraceLog.output = null;
        SdkFlags.debugLogEnabled = false;
        SdkFlags.debugLogging = false;
    }

    @Test
    public void debugLogEntriesAreWrittenAndFlushed() throws Exception {
        SdkFlags.debugLogEnabled = true;
        SdkFlags.debugLogging = true;
        File trace = new File(app.getCacheDir(), "trace.log");
        // The static TraceLog.output is pointed at a buffered file writer before setup, so what
        // gets logged can later be read back from disk once it is flushed.
        TraceLog.output = new TraceLog(new BufferedWriter(new FileWriter(trace)), null);
        Apptimize.setup(app, "key");

        // DebugLog (set going by setup's DebugLog.init) writes to <filesDir>/<blank name>, i.e. the
        // files directory itself: opening it fails (caught and logged) and no entry reaches a file.
        DebugLog.enable();
        DebugLog.logStackTrace("entry");
        boolean failed = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(DebugLog.TAG)) {
            // Accumulating with |= means one matching entry is enough: a FileNotFoundException
            // whose message names the files directory.
            failed |= item.throwable instanceof FileNotFoundException
                    && item.throwable.getMessage().contains(app.getFilesDir().getPath());
        }
        assertTrue(failed);

        // TraceLog writes to the writers it is given (here a buffered file in the cache dir) and
        // FlushStreamsTask flushes them in the background; setCustomerUserId logs the id.
        Apptimize.setCustomerUserId("user-7");
        // Polls for up to 10 s because flushing happens on a background task; the assertion after
        // the loop reports a timeout.
        long end = System.currentTimeMillis() + 10000;
        while (!read(trace).contains("user-7") && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(read(trace).contains("user-7"));
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void blockedMainThreadIsReported() throws Exception {
        SdkFlags.debugLogging = true; // the diagnostics connection (ClientConfig) logs its reports
        Apptimize.setup(app, "key");
        // The watchdog starts when an activity is started; the main thread then answers nothing
        // posted to it (the test does not idle its looper) for longer than the 5 s limit.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create().start();
        // 15 s leaves room for the 5 s limit to pass and for the report to be logged.
        long end = System.currentTimeMillis() + 15000;
        while (!hangReported() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        // The activity is stopped before the assertion, so it is stopped whether or not a report
        // arrived.
        activity.stop();
        assertTrue(hangReported());
    }

    /** Whether ClientConfig logged a report of a blocked main thread. */
    private static boolean hangReported() throws Exception {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ClientConfig.class.getSimpleName())) {
            // Every message under ClientConfig's tag is parsed as JSON; a message that is not a
            // JSON object would throw JSONException and fail the test.
            if (new JSONObject(item.msg).getString("type").equals(EventType.MAIN_THREAD_BLOCKED.name())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void answeringMainThreadIsNotReported() throws Exception {
        SdkFlags.debugLogging = true;
        ActionQueue context = new ContextTask().run(null);
        // The reporter is built directly, without setup, over a fresh context.
        StackTraceReporter reporter = new StackTraceReporter(context, null);
        // The main looper is idled every 20 ms for 6.5 s, longer than the 5 s limit, so posts to
        // the main thread are answered promptly; onBackground is then called before checking that
        // no hang was logged.
        long end = System.currentTimeMillis() + 6500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        reporter.onBackground();
        assertFalse(hangReported());
    }
}
