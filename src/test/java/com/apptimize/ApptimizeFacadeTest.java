/*
 * Exercises the public Apptimize calls end to end under Robolectric. Each test starts from cleared
 * statics. start() points setup at a StandInServer serving METADATA and idles the main looper
 * until metadata processing is reported. The assertions then read back enrolment, variable values,
 * attributes and listener calls. One test checks the offline path, one checks what the calls
 * return before any setup, and the server is stopped after each test that made one.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import stubs.StandInServer;

/** The public calls through the façade Apptimize, set going by setup against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ApptimizeFacadeTest {
    // Test t1 has one variant v1 of weight 1, so every user is enrolled in it; one instant update iu1.
    private static final String METADATA = "{\"experiments\":[{\"id\":1,\"name\":\"t1\",\"variants\":[{\"id\":11,"
            + "\"name\":\"v1\",\"weight\":1,\"fields\":[{\"key\":\"blk\",\"type\":\"code\",\"value\":\"variantA\"},"
            + "{\"key\":\"color\",\"type\":\"string\",\"value\":\"red\"},{\"key\":\"n\",\"type\":\"int\",\"value\":7},"
            + "{\"key\":\"d\",\"type\":\"double\",\"value\":2.5},{\"key\":\"flag\",\"type\":\"boolean\",\"value\":true}]}]}],"
            + "\"overrides\":[{\"id\":5,\"name\":\"iu1\",\"kind\":\"instantUpdate\",\"fields\":[{\"key\":\"c2\",\"type\":\"int\",\"value\":1}]}]}";

    public static class Blocks extends ApptimizeTest {
        /**
         * Records which block ran; runTest picks the method named by the code field's value, here
         * variantA.
         */
        String ran;

        @Override
        public void baseline() {
            ran = "baseline";
        }

        public void variantA() {
            ran = "variantA";
        }
    }

    private StandInServer server;

    // The façade has no reset: its package-private statics are cleared so that each test sets up anew.
    @Before
    public void reset() {
        SdkReset.reset();
        // Listeners are statics too, so each one is cleared to keep one test's callbacks out of
        // the next.
        Apptimize.setOnExperimentRunListener(null);
        Apptimize.setOnTestRunListener(null);
    }

    @After
    public void stop() {
        // server is null when a test never called start().
        if (server != null) {
            server.stop();
        }
    }

    /** setup against the stand-in server, then waits (up to 10 s) until the experiments-processed listeners are told. */
    private void start() throws Exception {
        server = new StandInServer(0);
        server.setMetadata(METADATA);
        CountDownLatch processed = new CountDownLatch(1);
        Apptimize.OnExperimentsProcessedListener listener = processed::countDown;
        // Added before setup so that the first processing cannot be reported before anyone is
        // listening.
        Apptimize.addOnExperimentsProcessedListener(listener);
        Apptimize.setup(RuntimeEnvironment.getApplication(), "key1", new ApptimizeOptions().setServerUrl(server.getUrl()));
        // The listeners are told on the main thread, which the test idles while it waits.
        for (long end = System.currentTimeMillis() + 10000; !Apptimize.pendingOffline && processed.getCount() > 0; ) {
            // Fails after 10 s; pendingOffline turning true also ends the wait without the
            // listener.
            assertTrue(System.currentTimeMillis() < end);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Apptimize.removeOnExperimentsProcessedListener(listener);
    }

    @Test
    public void setupDownloadsMetadataAndReportsEnrolment() throws Exception {
        start();
        // The first request the server saw is the metadata download, whose path ends in the app
        // key given to setup.
        assertEquals("/metadata/key1", server.received().get(0).path);
        assertEquals("v1", Apptimize.getTestInfo().get("t1").getEnrolledVariantName());
        assertTrue(Apptimize.getInstantUpdateOrWinnerInfo().get("iu1").isInstantUpdate());
        // The detail map's keys are blank, so they collide and one value (the test name) is left.
        assertEquals("t1", Apptimize.getVariants().get(11L).get(""));
        // In an ordinary run the StateCache is not made the guard, so the calls above did their work.
        assertNull(Apptimize.stateCache);
    }

    @Test
    public void runTestRunsTheVariantsBlockAndTellsTheListeners() throws Exception {
        List<String> heard = new ArrayList<>();
        List<String> processed = new ArrayList<>();
        Apptimize.OnExperimentsProcessedListener onProcessed = () -> processed.add("processed");
        // The experiment-run listener is set before start and the test-run listener after it; both
        // must fire for runTest below.
        Apptimize.setOnExperimentRunListener((experiment, variant, first) -> heard.add(experiment + "/" + variant));
        Apptimize.addOnExperimentsProcessedListener(onProcessed);
        start();
        Apptimize.setOnTestRunListener((info, first) -> heard.add(info.getTestName() + " " + first));
        Blocks blocks = new Blocks();
        Apptimize.runTest("blk", blocks);
        assertEquals("variantA", blocks.ran);
        // Idles the main looper until both listener calls arrive or 10 s pass; unlike start(),
        // there is no sleep between idles.
        for (long end = System.currentTimeMillis() + 10000; heard.size() < 2 && System.currentTimeMillis() < end; ) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        // The failure message prints what was heard; "t1 YES" is the test name followed by the
        // first argument as printed.
        assertTrue(heard.toString(), heard.contains("t1/v1") && heard.contains("t1 YES"));
        // The first metadata's processing ran through to the experiments-processed listeners.
        assertEquals(1, processed.size());
        Apptimize.removeOnExperimentsProcessedListener(onProcessed);
    }

    @Test
    public void variablesAndFlagsGiveTheVariantsValues() throws Exception {
        start();
        // Each default is ignored because v1's fields supply n = 7, d = 2.5, flag = true and color
        // = red.
        assertEquals(7, Apptimize.getInteger("n", 1));
        assertEquals(2.5, Apptimize.getDouble("d", 0), 0);
        assertTrue(Apptimize.isFeatureFlagOn("flag"));
        assertEquals("red", ApptimizeVar.createString("color", "blue").value());
    }

    @Test
    public void userAttributesAndIds() throws Exception {
        start();
        Apptimize.setUserAttribute("age", 30);
        // The attribute reads back as the boxed Integer 30, and as null after removal.
        assertEquals(30, Apptimize.getUserAttribute("age"));
        Apptimize.removeUserAttribute("age");
        assertNull(Apptimize.getUserAttribute("age"));
        Apptimize.setCustomerUserId("cu1");
        assertEquals("cu1", Apptimize.getCustomerUserId());
    }

    @Test
    public void setOfflineBeforeAndAfterSetup() throws Exception {
        Apptimize.setOffline(true);
        start();
        assertTrue(Apptimize.offlineController.isOffline());
        assertTrue(server.received().isEmpty());
        Apptimize.setOffline(false);
        assertFalse(Apptimize.offlineController.isOffline());
    }

    @Test
    public void callsBeforeSetupGiveTheDefaults() {
        // Before setup every read gives its default or null, and track returns without throwing.
        assertFalse(Apptimize.isFeatureFlagOn("flag"));
        assertEquals(3, Apptimize.getInteger("n", 3));
        assertNull(Apptimize.getTestInfo());
        assertNull(Apptimize.getCustomerUserId());
        Apptimize.track("opened");
        Blocks blocks = new Blocks();
        // Without a field the method name is blank: getMethod("") fails and baseline() runs instead.
        Apptimize.runTest("blk", blocks);
        assertEquals("baseline", blocks.ran);
        // The version needs no setup, since VersionRunnable only reads LIBRARY_VERSION.
        assertEquals("1.0.0", Apptimize.getLibraryVersion());
    }
}
