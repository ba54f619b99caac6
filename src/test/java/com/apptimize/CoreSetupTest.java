package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.util.Properties;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Setup's storage (J1), device gating by the server (J18) and the settings properties (J17). */
@RunWith(RobolectricTestRunner.class)
public class CoreSetupTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final ActionQueue context = new ContextTask().run(null);
    private final ThreadPoolExecutor executor = new ExecutorTask().run(null);

    @After
    public void reset() {
        // applyServerResponse calls Apptimize.d(), which makes the cache of an earlier setup the guard.
        Apptimize.stateCache = null;
    }

    @Test
    public void settingsStoreValueIsReadBackByNewInstance() throws Exception {
        // RuleSource keeps the anonymous id in a SettingsStore over setup's primary database; the save is debounced (2 s).
        String id = new RuleSource(new DatabaseProvider(app, DatabaseType.PRIMARY, executor), context).getAnonymousId();
        Database db = new DatabaseProvider(app, DatabaseType.PRIMARY, executor).getDatabase();
        long end = System.currentTimeMillis() + 10000;
        while (read(db, "rule_source") == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        RuleSource again = new RuleSource(new DatabaseProvider(app, DatabaseType.PRIMARY, executor), context);
        assertEquals(id, again.getAnonymousId());
    }

    private static String read(Database db, String key) {
        StoreReader reader = db.beginRead();
        try {
            return reader.get(key);
        } finally {
            reader.finish();
            reader.close();
        }
    }

    @Test
    public void serverListDecidesDeviceGating() throws Exception {
        ConfigInitializer.setIdentity("key", "dev-1");
        StateCache cache = new StateCache(app, context, true, false);
        assertTrue(cache.isPending());

        // The allowed and the excluded list are read under the same blank key, so one array is both lists.
        cache.applyServerResponse(new JSONObject().put("", new JSONArray().put("dev-2")));
        assertTrue(cache.isPending());
        assertFalse(cache.log(ApptimizeOptions.LogLevel.INFO, "t", "m"));

        cache.applyServerResponse(new JSONObject().put("", new JSONArray().put("dev-1")));
        assertFalse(cache.isPending());
        assertTrue(cache.isReady());
        assertTrue(cache.log(ApptimizeOptions.LogLevel.INFO, "t", "m"));

        // The list is stored through PreferenceStore under the blank key, which a new cache reads back as both
        // the excluded and the allowed set: the next start finds this device excluded and ready at once.
        StateCache next = new StateCache(app, context, true, false);
        assertTrue(next.isReady());
        assertFalse(next.isPending());
    }

    @Test
    public void propertiesAreTrimmedRefusedAndRaised() {
        // Every known property name is blank here, so "" is the one known key; it is also
        // the key of the mode and of both intervals, so one value serves as all of them.
        Properties p = new Properties();
        p.setProperty("", " 100 ");
        ApptimizeSettings.trimProperties(p);
        assertEquals("100", p.getProperty(""));
        assertEquals(Long.valueOf(3000L), ApptimizeSettings.getPollIntervalMs(p));
        assertEquals(Long.valueOf(3000L), ApptimizeSettings.getUploadIntervalMs(p));

        p.setProperty("pollInterval", "5000");
        try {
            ApptimizeSettings.trimProperties(p);
            fail("an unknown property is refused");
        } catch (ConfigException expected) {
            // its message is a blank prefix plus the key
            assertTrue(expected.getMessage().endsWith("pollInterval"));
        }

        Properties bad = new Properties();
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
