package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J14: a RemoteServiceClient of a second process, bound to ApptimizeService, sends to the main
 * process's EventSender (Apptimize.getCore()).
 *
 * The Bundle keys are blank hidden strings: every put goes under the one key "", so a message
 * carries only its last put, the args array. The hub reads a null session id, a null method and
 * a checksum of 0, so the args reach the session registered under the null id (and no other).
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteServiceTest {
    private Application app;
    private Hub hub;
    private ComponentName name;
    private RemoteServiceClient client;

    /** The main-process state that the hub replays calls on. */
    public static final class Hub implements SyncManager {
        final List<Object> got = new CopyOnWriteArrayList<Object>();
        final AtomicInteger refreshed = new AtomicInteger();

        void apply(String arg) {
            got.add(arg);
        }

        @Override public long getChecksum() { return 0; }
        @Override public void refresh() { refreshed.incrementAndGet(); }
        @Override public void save() { }
        @Override public void onSaved() { }
    }

    @Before
    public void bindable() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Apptimize.setup(app, "app-key");
        hub = new Hub();
        Map<String, Method> methods = new HashMap<String, Method>();
        methods.put(null, Hub.class.getDeclaredMethod("apply", String.class));
        Apptimize.getCore().register(null, hub, methods);

        ApptimizeService service = Robolectric.buildService(ApptimizeService.class).create().get();
        IBinder binder = service.onBind(new Intent(app, ApptimizeService.class));
        name = new ComponentName(app, ApptimizeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
        // This JVM's process is the main one; the client's EventSender stands for a second process.
        EventSender second = new EventSender(new ClientConfig()) {
            @Override
            public boolean isLocal() {
                return false;
            }
        };
        client = new RemoteServiceClient(second, app, new ClientConfig());
    }

    @Test
    public void eventAndTimedEventFromSecondProcessReachMainProcessHub() {
        client.logEvent("session", "method", 42L, new Object[]{"clicked"});
        client.logTimedEvent("session", null, 7L, new Object[0]);
        // The replayed event refreshes the hub's state once, the timed event once more.
        awaitTrue(() -> hub.got.contains("clicked") && hub.refreshed.get() == 2);
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void serviceGoneKeepsMessageUntilBoundAgain() throws Exception {
        client.logEvent("session", "method", 1L, new Object[]{"first"});
        awaitTrue(() -> hub.got.contains("first"));
        ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);
        connection.onServiceDisconnected(name); // the system: the service's process died

        client.logEvent("session", "method", 2L, new Object[]{"second"});
        Thread.sleep(200); // the client now waits for a new binding, which the main looper brings
        assertFalse(hub.got.contains("second"));
        awaitTrue(() -> hub.got.contains("second"));
    }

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
