/*
 * Exercises setup-level pieces. One test checks that a RuleSource's anonymous id reaches the
 * primary database and is read back by a second RuleSource. Two tests check the server-answer
 * gate, which either gives the device a state cache or applies the answer as metadata. The last
 * checks how ApptimizeSettings trims, refuses and raises its properties. The façade's static state
 * is cleared by reset(), which also stops any StandInServer that gate started.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.util.Properties;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandInServer;

/** Setup's storage (J1), device gating by the server (J18) and the settings properties (J17). */
@RunWith(RobolectricTestRunner.class)
public class CoreSetupTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The context and executor are built once per test instance from their tasks and are shared by
     * every DatabaseProvider and RuleSource the test makes.
     */
    private final ActionQueue context = new ContextTask().run(null);
    private final ThreadPoolExecutor executor = new ExecutorTask().run(null);

    private StandInServer server;

    @After
    public void reset() {
        // Runs after each test and again at the start of gate; the server is stopped only when
        // gate created one.
        SdkReset.reset();
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void settingsStoreValueIsReadBackByNewInstance() throws Exception {
        // RuleSource keeps the anonymous id in a SettingsStore over setup's primary database; the save is debounced (2 s).
        String id = new RuleSource(new DatabaseProvider(app, DatabaseType.PRIMARY, executor), context).getAnonymousId();
        Database db = new DatabaseProvider(app, DatabaseType.PRIMARY, executor).getDatabase();
        // Polls every 50 ms for up to 10 s until the debounced save has written the rule_source
        // row; a timeout does not fail here but leaves the final assertion to show the missing
        // save.
        long end = System.currentTimeMillis() + 10000;
        while (read(db, "rule_source") == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // A second RuleSource over a new provider must report the same id the first one made.
        RuleSource again = new RuleSource(new DatabaseProvider(app, DatabaseType.PRIMARY, executor), context);
        assertEquals(id, again.getAnonymousId());
    }

    private static String read(Database db, String key) {
        StoreReader reader = db.beginRead();
        // finish and close run in finally, so the read is ended even if get throws.
        try {
            return reader.get(key);
        } finally {
            reader.finish();
            reader.close();
        }
    }

    @Test
    public void aDeviceTheServersAnswerListsIsLetInAsTheGuard() throws Exception {
        // Listed: the state cache turns ready, Apptimize.stateCacheReady() makes it the guard, and it consumes the answer.
        gate(true);
        assertTrue(Apptimize.stateCache.isReady());
        // The blank key makes this one array both the allowed and the excluded list, yet the
        // listed device ends up as the guard.
        assertNull(Apptimize.getTestInfo()); // a guarded call only logs
        assertTrue(Apptimize.settings.getTestInfos().isEmpty()); // the answer was not applied as metadata
    }

    @Test
    public void aDeviceTheServersAnswerDoesNotListStaysOutAndTheAnswerIsMetadata() throws Exception {
        gate(false);
        // Unlisted: no state cache is made, and the answer's experiment t1 is served as test info
        // enrolled in v1.
        assertNull(Apptimize.stateCache);
        assertEquals("v1", Apptimize.getTestInfo().get("t1").getEnrolledVariantName());
    }

    /** Sets up against the stand-in, whose answer lists this device (or another one), and waits until it is dealt with. */
    private void gate(boolean listed) throws Exception {
        reset(); // the facade's static state outlives other test classes
        server = new StandInServer(0);
        ApptimizeOptions options = new ApptimizeOptions();
        options.setServerUrl(server.getUrl());
        Apptimize.setOffline(true); // no download until the answer names the device id made at setup
        Apptimize.setup(app, "key", options);
        // A first run: the state cache is pending. The allowed and the excluded list are read under the same
        // blank key, so this one array is both lists (and it is stored under the blank key as well).
        server.setMetadata("{\"\":[\"" + (listed ? ConfigInitializer.getDeviceId() : "dev-2") + "\"],"
                + "\"experiments\":[{\"id\":1,\"name\":\"t1\",\"variants\":[{\"id\":11,\"name\":\"v1\"}]}]}");
        Apptimize.setOffline(false);
        // Waits up to 200 × 50 ms = 10 s for either outcome, a state cache or test infos from the
        // answer; a timeout is left for the caller's assertions to expose.
        for (int i = 0; i < 200 && Apptimize.stateCache == null && Apptimize.settings.getTestInfos().isEmpty(); i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void propertiesAreTrimmedRefusedAndRaised() {
        // Every known property name is blank here, so "" is the one known key; it is also
        // the key of the mode and of both intervals, so one value serves as all of them.
        Properties p = new Properties();
        // The padded value checks that trimProperties strips the surrounding spaces in place.
        p.setProperty("", " 100 ");
        ApptimizeSettings.trimProperties(p);
        assertEquals("100", p.getProperty(""));
        // A 100 ms value reads back as 3000 ms for both intervals, so a too-small interval is
        // raised; both intervals share the blank key and therefore this one value.
        assertEquals(Long.valueOf(3000L), ApptimizeSettings.getPollIntervalMs(p));
        assertEquals(Long.valueOf(3000L), ApptimizeSettings.getUploadIntervalMs(p));

        // Any name other than the one known blank name counts as unknown, and trimProperties
        // throws ConfigException for it.
        p.setProperty("pollInterval", "5000");
        try {
            ApptimizeSettings.trimProperties(p);
            fail("an unknown property is refused");
        } catch (ConfigException expected) {
            // its message is a blank prefix plus the key
            assertTrue(expected.getMessage().endsWith("pollInterval"));
        }

        Properties bad = new Properties();
        // A value that does not parse as a number makes the interval getter throw ConfigException
        // instead of falling back to a default.
        bad.setProperty("", "soon");
        try {
            ApptimizeSettings.getPollIntervalMs(bad);
            fail("a non-numeric interval is refused");
        } catch (ConfigException expected) {
        }

        // The version string is the façade's own constant (not a hidden string).
        assertEquals(Apptimize.LIBRARY_VERSION, Apptimize.getLibraryVersion());
    }
}
