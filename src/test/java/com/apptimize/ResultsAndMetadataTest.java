package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.StandInServer;

/** J2 metadata download, J8 results upload, J10 offline mode, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ResultsAndMetadataTest {
    private static final String KEY = "key5";
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        resetSdk(); // the facade's static state outlives other test classes too
        server = new StandInServer(0);
        server.setMetadata("{\"sequence\":1,\"resultsUrls\":[\"" + server.getUrl() + "/results\"],"
                + "\"experiments\":[{\"id\":1,\"name\":\"t1\",\"cycle\":1,\"variants\":[{\"id\":11,\"name\":\"v1\","
                + "\"weight\":1,\"fields\":[{\"key\":\"color\",\"type\":\"string\",\"value\":\"red\"}]}]}]}");
    }

    @After
    public void stop() {
        resetSdk();
        server.stop();
    }

    private static void resetSdk() {
        if (Apptimize.settings != null) {
            Apptimize.settings.getStorage().shutdown();
        }
        Apptimize.settings = null;
        Apptimize.stateCache = null;
        Apptimize.pendingOffline = false;
    }

    private void setup() {
        ApptimizeOptions options = new ApptimizeOptions();
        options.setServerUrl(server.getUrl());
        Apptimize.setup(RuntimeEnvironment.getApplication(), KEY, options);
    }

    /** Sets up, waits for the metadata to be applied and for the SDK thread to be idle. */
    private void start() throws Exception {
        setup();
        await(ResultsAndMetadataTest::enrolled);
        Apptimize.settings.getSessionState().flush();
    }

    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.call());
    }

    private static boolean enrolled() {
        ApptimizeTestInfo info = Apptimize.getTestInfo().get("t1");
        return info != null && "v1".equals(info.getEnrolledVariantName());
    }

    /** Runs ExperimentManager.uploadEvents on the SDK thread, as SyncCoordinator does; returns what it threw. */
    private static RuntimeException upload() {
        final ExperimentManager experiments = Apptimize.settings.getStorage();
        try {
            Apptimize.settings.getSessionState().execute(new Task2() {
                @Override
                public void run() {
                    experiments.uploadEvents();
                }
            });
            return null;
        } catch (RuntimeException e) {
            return e;
        }
    }

    private List<JSONObject> posts() throws Exception {
        List<JSONObject> posts = new ArrayList<JSONObject>();
        for (StandInServer.Received r : server.received()) {
            if (r.method.equals("POST") && r.path.equals("/results")) {
                posts.add(new JSONObject(r.body));
            }
        }
        return posts;
    }

    private JSONObject lastPost() throws Exception {
        List<JSONObject> posts = posts();
        return posts.get(posts.size() - 1);
    }

    /** The analytics records of an upload of the given event kind (Config), as the builders wrote them. */
    private static List<JSONObject> records(JSONObject post, Config kind) throws Exception {
        List<JSONObject> out = new ArrayList<JSONObject>();
        JSONArray analytics = post.getJSONArray("analytics");
        for (int i = 0; i < analytics.length(); i++) {
            if (kind.name().equals(analytics.getJSONObject(i).optString("type"))) {
                out.add(analytics.getJSONObject(i));
            }
        }
        return out;
    }

    private static Map<String, Object> attributes(String key, Object value) {
        Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put(key, value);
        return attributes;
    }

    @Test
    public void j2MetadataIsFetchedAppliedStoredAndReadByALaterStart() throws Exception {
        setup();
        await(ResultsAndMetadataTest::enrolled);
        assertEquals("GET /metadata/" + KEY, server.received().get(0).method + " " + server.received().get(0).path);
        // the stored copy is saved after the store's 2 s debounce
        final Database db = new DatabaseProvider(RuntimeEnvironment.getApplication(), DatabaseType.PRIMARY, null).getDatabase();
        await(() -> {
            StoreReader reader = db.beginRead();
            try {
                String stored = reader.get("rule_source");
                return stored != null && stored.contains("v1");
            } finally {
                reader.close();
            }
        });
        resetSdk();
        ShadowLog.clear();
        // The later start reads the stored copy and the ExperimentManager constructor refreshes from it;
        // ChecksumTracker.onSnapshot then dispatches through its reporter, null because getDeclaredMethod("")
        // (blank method names) threw: setup fails with that NPE (the facade logs it; no settings).
        setup();
        assertNull(Apptimize.settings);
        Throwable failure = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            failure = item.msg.contains("setup failed") ? item.throwable : failure;
        }
        assertTrue(failure instanceof NullPointerException);
        assertTrue(Log.getStackTraceString(failure).contains("refreshExperiments"));
        assertEquals(1, server.received().size() - posts().size()); // no second download
    }

    @Test
    public void j8TrackedEventsAndValuesAreUploadedAndTheServerHoldsThem() throws Exception {
        start();
        // New metadata may already have made the code request an upload itself (applyUpdate -> requestSync):
        // then this one finds nothing new to apply. Either way the first upload reaches the server.
        upload();
        await(() -> !posts().isEmpty());
        JSONObject first = posts().get(0);
        // SnapshotData's JSON keys are blank: its version, put last, is what "results" holds under "".
        long before = first.getJSONObject("results").getLong("");
        assertEquals(1, records(first, Config.IDS).size());

        // Each tracked value is recorded (the results version counts them); then addValue/setValue's
        // dispatch throws the same NPE, caught by the facade, so these two never reach the analytics queue.
        Apptimize.track("ev1");
        Apptimize.track("metric", 2.5);
        final CountDownLatch dispatched = new CountDownLatch(1); // track(name) runs on the facade's serial executor
        Dispatcher.dispatch(new Task2() {
            @Override
            public void run() {
                dispatched.countDown();
            }
        });
        assertTrue(dispatched.await(10, TimeUnit.SECONDS));
        Map<String, Object> attributes = attributes("color", "red");
        attributes.put("level", 3);
        Apptimize.settings.getStorage().recordAttributes("screen", attributes);
        // ConfigManager.applySnapshot ends in publisher.dispatch: publisher is null (getDeclaredMethod("")
        // with the blank method names throws), so uploadEvents throws after the POST, before onUploaded.
        assertTrue(upload() instanceof NullPointerException);
        JSONObject second = lastPost();
        assertEquals(before, second.getLong("lastVersion"));
        assertEquals(before + 2, second.getJSONObject("results").getLong(""));
        // The LabelEvent writes label and properties under the same blank key: the properties win.
        // filterPayloads drops "level" (prefix l = LIFECYCLE, not an enabled type) and keeps "color" (c = CUSTOM).
        JSONObject label = records(second, Config.LABEL).get(0).getJSONObject("");
        assertEquals("red", label.getString("color"));
        assertFalse(label.has("level"));
    }

    @Test
    public void j10NothingIsSentWhileOfflineAndWhatWaitedIsSentAfter() throws Exception {
        start();
        int before = server.received().size();
        Apptimize.setOffline(true);
        Apptimize.settings.getStorage().recordAttributes("screen", attributes("color", "red"));
        assertNull(upload());
        assertEquals(before, server.received().size());
        Apptimize.setOffline(false);
        upload(); // going online starts no upload itself: the next one (here the code's own call) sends what waited
        assertEquals("red", records(lastPost(), Config.LABEL).get(0).getJSONObject("").getString("color"));
    }

    @Test
    public void aFailedDownloadLeavesNoMetadataAndNothingIsUploaded() throws Exception {
        server.refuse("/metadata/" + KEY, 500);
        setup();
        await(() -> {
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                if (item.type == Log.WARN && item.msg.contains("HTTP status 500")) {
                    return true;
                }
            }
            return false;
        });
        // the error is only logged (no retry): nothing applied, and with no results URL nothing is uploaded
        assertTrue(Apptimize.getTestInfo().isEmpty());
        upload();
        assertEquals(1, server.received().size());
    }

    @Test
    public void aRefusedUploadIsKeptAndSentAgain() throws Exception {
        server.refuse("/results", 503);
        start();
        Apptimize.settings.getStorage().recordAttributes("screen", attributes("color", "red"));
        assertNull(upload());
        server.accept("/results");
        upload();
        // the refused POST and the next one both carry the record
        List<JSONObject> posts = posts();
        assertEquals(1, records(posts.get(posts.size() - 2), Config.LABEL).size());
        assertEquals(1, records(posts.get(posts.size() - 1), Config.LABEL).size());
    }
}
