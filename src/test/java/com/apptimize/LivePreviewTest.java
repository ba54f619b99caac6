/*
 * Tests the live-preview socket against a PreviewServer at the preview URL, with a StandInServer
 * supplying metadata. setup() waits for the first message, the variable list sent on connecting.
 * The tests then count and inspect what the PreviewServer received, send it commands, and use
 * connections() to see whether the library reconnected. Both servers are stopped and the façade
 * reset after each test.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.PreviewServer;
import stubs.StandInServer;

/**
 * J13: the live-preview connection, against stubs.PreviewServer.
 * EventReporter's JSON keys are hidden strings, blank here: each outgoing message collapses to
 * {"": lastValue}, so the tool gets the payload without its type (and an event without its name).
 */
@RunWith(RobolectricTestRunner.class)
public class LivePreviewTest {
    // track("tapped", 2.5)'s message: {"": {"": {"": 2.5}}} (wrapper, event, its value; all keys blank, no name).
    private static final String EVENT = "{\"\":{\"\":{\"\":2.5}}}";
    private PreviewServer preview;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        preview = new PreviewServer(0);
        server = new StandInServer(0);
    }

    @After
    public void tearDown() throws Exception {
        SdkReset.reset();
        preview.stop();
        server.stop();
    }

    private void setup() throws Exception {
        Apptimize.setup(RuntimeEnvironment.getApplication(), "key1",
                new ApptimizeOptions().setServerUrl(server.getUrl()).setPreviewUrl(preview.getUrl()));
        // on connecting, the library lists its variables: {"": [ ... ]}
        await(() -> preview.received().size() == 1 && preview.received().get(0).startsWith("{\"\":["));
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Unlike the polling elsewhere, this fails at the first check after 10 s have passed.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    @Test
    public void connectsAndSendsVariablesAndEvents() throws Exception {
        setup();
        ApptimizeVar.createString("previewVar", "blue"); // ReturnValueTask sends the variables again
        await(() -> preview.received().size() == 2);
        assertTrue(preview.received().get(1),
                preview.received().get(1).contains("{\"name\":\"previewVar\",\"type\":\"string\",\"value\":\"blue\"}"));
        Apptimize.track("tapped", 2.5);
        await(() -> preview.received().size() == 3);
        // The event arrives as the third message and matches EVENT exactly.
        assertEquals(EVENT, preview.received().get(2));
    }

    @Test
    public void messageWithoutBlankKeyForgetsExperiments() throws Exception {
        server.setMetadata("{\"sequence\":1,\"experiments\":[{\"id\":1,\"name\":\"t1\",\"variants\":[{\"id\":11,"
                + "\"name\":\"v1\",\"weight\":1,\"fields\":[{\"key\":\"color\",\"type\":\"string\",\"value\":\"red\"}]}]}]}");
        setup();
        ApptimizeVar<String> color = ApptimizeVar.createString("color", "blue");
        // Waits until the metadata is applied and the variable reads the variant's red instead of
        // its default.
        await(() -> "red".equals(color.value()));
        // The command is read under the blank key: optString("") gives "" and matches the first
        // command (also blank), so any such message resets the experiment manager.
        preview.send("{\"command\":\"anything\"}");
        // After the reset the variable falls back to its default blue, and the same single
        // connection stays open.
        await(() -> "blue".equals(color.value()));
        assertEquals(1, preview.connections());
    }

    @Test
    public void unknownCommandResetsConnection() throws Exception {
        setup();
        // A non-blank value under the blank key matches no (blank) command: the connection is reset
        // and reopened, and the variables are listed again.
        preview.send("{\"\":\"other\"}");
        await(() -> preview.connections() == 2 && preview.received().size() == 2);
    }

    @Test
    public void offlineHoldsSending() throws Exception {
        setup();
        Apptimize.setOffline(true); // closes the socket; what is sent meanwhile is dropped, not queued
        Apptimize.track("tapped", 2.5);
        Apptimize.setOffline(false); // reconnects and lists the variables again
        await(() -> preview.connections() == 2 && preview.received().size() == 2);
        // EVENT never arrives, not even after the reconnect.
        assertFalse(preview.received().contains(EVENT));
    }
}
