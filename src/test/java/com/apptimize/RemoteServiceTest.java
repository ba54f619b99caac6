/*
 * Runs both processes in one Robolectric JVM and follows a tracked value by its log lines,
 * checking how far it travels and how the binding is rebuilt. The @Before steps must keep their
 * order. Apptimize.setup first creates the main process's core. Next the service's binder is
 * registered with the shadow application, before the second sender starts and binds. The
 * ConfigManager is built last, on that started context. Both tests poll through awaitTrue, which
 * drains the main looper on every pass, because binding callbacks and message delivery run only
 * when that looper is idled.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * J14: a ConfigManager of a second process sends its change through that process's
 * RemoteServiceClient and ApptimizeService to the main process's EventSender (Apptimize.getCore()).
 *
 * Apptimize.setup makes the main process. EventSender takes "second process" from the process
 * name (a ':' in /proc/self/cmdline), and a JVM has one name, so the second process's SDK context
 * is made as setup makes it (ContextTask) and its sender's primary flag is set to false, the value
 * such a name gives; from there the program runs itself (EventSender.start binds the service).
 * The test stands in for the system: it creates ApptimizeService and hands its binder to bindService.
 *
 * The Bundle keys are blank hidden strings: every put goes under the one key "", so a message
 * keeps only its last put, the args array. The main process reads a null session id, finds no
 * session under it, logs that id and goes no further: nothing is replayed or compared there.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteServiceTest {
    private Application app;
    private IBinder binder;
    /**
     * Used twice: to register the binder for bindService and, in the second test, to tell the
     * connection its service went away.
     */
    private ComponentName name;
    /**
     * The second process's ConfigManager; each addValue on it starts one event on its way to the
     * main process.
     */
    private ConfigManager second;

    @Before
    public void twoProcesses() throws Exception {
        SdkFlags.debugLogging = true; // logs keep their tags, so the test sees where a message stops
        app = RuntimeEnvironment.getApplication();
        Apptimize.setup(app, "app-key");
        // The service is created and bound once by hand, and that binder is what bindService hands
        // out for this component.
        binder = Robolectric.buildService(ApptimizeService.class).create().get()
                .onBind(new Intent(app, ApptimizeService.class));
        name = new ComponentName(app, ApptimizeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(name, binder);

        ActionQueue context = new ContextTask().run(null);
        // Written by reflection, and before start(app), so the sender is already non-primary when
        // it starts and binds.
        Field primary = EventSender.class.getDeclaredField("primary");
        primary.setAccessible(true);
        primary.setBoolean(context.getSender(), false);
        context.getSender().start(app);
        // Built on the second context, so its changes go out through that context's non-primary
        // sender and so over the service binding.
        second = new ConfigManager(new DatabaseProvider(app, DatabaseType.PRIMARY, new ExecutorTask().run(null)), context);
    }

    @After
    public void reset() {
        // Clears the main process's managers and statics so the next test's setup begins from
        // nothing.
        SdkReset.reset();
        SdkFlags.debugLogging = false;
    }

    @Test
    public void secondProcessEventReachesMainProcessUntilBlankKeys() throws Exception {
        // First a message of an unknown kind, straight to the service: it is ignored. Taken for an
        // event, its String under the blank key would fail as the args array, which MessageRouter
        // logs before it handles the next message.
        Message unknown = Message.obtain(null, 99);
        unknown.getData().putString("", "unknown");
        new Messenger(binder).send(unknown);

        second.addValue("clicked", 1.0); // what ExperimentManager.trackEvent does in that process
        // Exactly one matching line means the event crossed once, neither lost nor delivered
        // twice.
        awaitTrue(() -> sessionsLogged("null") == 1);
        // No MessageRouter line means the message of kind 99 was dropped without an error and did
        // not disturb the event after it.
        assertEquals(0, ShadowLog.getLogsForTag(MessageRouter.TAG).size());
        // One connection only: the second sender bound once and did not bind again for the event.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        // ClientConfig must not have reported a checksum mismatch in any of its log lines.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ClientConfig.class.getSimpleName())) {
            assertFalse(item.msg, item.msg.contains(EventType.CHECKSUM_MISMATCH.name()));
        }
    }

    @Test
    public void serviceGoneKeepsEventUntilBoundAgain() throws Exception {
        second.addValue("first", 1.0);
        awaitTrue(() -> sessionsLogged("null") == 1);
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(name); // its process died

        second.addValue("second", 1.0);
        Thread.sleep(200); // the client now waits for a new binding, which the main looper brings
        // Still one: the second event is held by the client while it has no binding, neither sent
        // nor dropped.
        assertEquals(1, sessionsLogged("null"));
        // awaitTrue idles the main looper, which delivers the new binding; the held event is then
        // sent and counted as the second.
        awaitTrue(() -> sessionsLogged("null") == 2);
    }

    /** The events for which the main process's EventSender found no session under the id it read. */
    private static int sessionsLogged(String id) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(EventSender.class.getSimpleName())) {
            // An exact match, so a line that merely contains the id is not counted.
            n += item.msg.equals(id) ? 1 : 0;
        }
        return n;
    }

    /**
     * Checks every 10 ms for at most 10 s, idling the main looper before each sleep; the time
     * limit fails through assertTrue, and an interrupt becomes an AssertionError so the test stops
     * instead of going on.
     */
    private static void awaitTrue(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
