/*
 * Runs the SDK's real setup against a local HTTP server and reads that server's request log to
 * check what the library downloaded and uploaded. setup() points the options at the server.
 * start() also waits until experiment t1 reports v1 as enrolled, then flushes the sender. posts()
 * parses every POST to /results as JSON so that tests can read its enrolled, results and analytics
 * fields. Refusals set on the server and Apptimize.setOffline toggles drive the retry and offline
 * paths. SdkReset clears the static facade before and after each test, since it outlives a single
 * test.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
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

import stubs.StandInServer;

/** J2 metadata download, J8 results upload, J10 offline mode, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ResultsAndMetadataTest {
    /**
     * The app key also appears in the metadata path, so the tests refuse or accept
     * "/metadata/key5" by building that path from it.
     */
    private static final String KEY = "key5";
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        SdkReset.reset(); // the facade's static state outlives other test classes too
        // Port 0 lets the system pick a free port, which getUrl then reports for the options and
        // for resultsUrls.
        server = new StandInServer(0);
        // One experiment t1 with a single variant v1 (id 11, weight 1), so enrolled() can expect
        // v1; resultsUrls sends uploads back to this server's /results, which posts() filters on.
        server.setMetadata("{\"sequence\":1,\"resultsUrls\":[\"" + server.getUrl() + "/results\"],"
                + "\"experiments\":[{\"id\":1,\"name\":\"t1\",\"cycle\":1,\"variants\":[{\"id\":11,\"name\":\"v1\","
                + "\"weight\":1,\"fields\":[{\"key\":\"color\",\"type\":\"string\",\"value\":\"red\"}]}]}]}");
    }

    @After
    public void stop() {
        SdkReset.reset();
        server.stop();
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
        Apptimize.settings.getSender().flush();
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Up to 200 checks 50 ms apart, about 10 s; the final assertTrue calls the condition once
        // more, so a success on the last pass still counts.
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.call());
    }

    private static boolean enrolled() {
        ApptimizeTestInfo info = Apptimize.getTestInfo().get("t1");
        // The literal comes first, so a test info whose variant name is null gives false instead
        // of throwing.
        return info != null && "v1".equals(info.getEnrolledVariantName());
    }

    private List<JSONObject> posts() throws Exception {
        List<JSONObject> posts = new ArrayList<JSONObject>();
        // The server's log holds GETs too, so only POSTs to /results are kept; their bodies arrive
        // already un-gzipped, ready for JSONObject.
        for (StandInServer.Received r : server.received()) {
            if (r.method.equals("POST") && r.path.equals("/results")) {
                posts.add(new JSONObject(r.body));
            }
        }
        return posts;
    }

    private JSONObject lastPost() throws Exception {
        List<JSONObject> posts = posts();
        // An empty list would throw here, so every caller waits for at least one post first.
        return posts.get(posts.size() - 1);
    }

    /** The analytics records of an upload of the given event kind (Config), as the builders wrote them. */
    private static List<JSONObject> records(JSONObject post, Config kind) throws Exception {
        List<JSONObject> out = new ArrayList<JSONObject>();
        JSONArray analytics = post.getJSONArray("analytics");
        for (int i = 0; i < analytics.length(); i++) {
            // A record without a type gets optString's default, which equals no Config name, so it
            // is skipped.
            if (kind.name().equals(analytics.getJSONObject(i).optString("type"))) {
                out.add(analytics.getJSONObject(i));
            }
        }
        return out;
    }

    @Test
    public void j2MetadataIsFetchedAppliedStoredAndReadByALaterStart() throws Exception {
        setup();
        await(ResultsAndMetadataTest::enrolled);
        // The download must be the first request the library makes.
        assertEquals("GET /metadata/" + KEY, server.received().get(0).method + " " + server.received().get(0).path);
        // the stored copy is saved after the store's 2 s debounce
        final Database db = new DatabaseProvider(RuntimeEnvironment.getApplication(), DatabaseType.PRIMARY, null).getDatabase();
        await(() -> {
            StoreReader reader = db.beginRead();
            try {
                String stored = reader.get("rule_source");
                return stored != null && stored.contains("v1");
            } finally {
                // Closed in finally, so each poll releases its reader even when get throws.
                reader.close();
            }
        });
        // A later start, whose download fails: the stored copy alone serves the same variant.
        SdkReset.reset();
        server.refuse("/metadata/" + KEY, 500);
        setup();
        await(ResultsAndMetadataTest::enrolled);
    }

    @Test
    public void j8j10TheCodeUploadsTheEnrolmentAndWhatWasTrackedOfflineOnceBackOnline() throws Exception {
        start();
        // Right after new metadata is applied the code uploads by itself: the enrolled experiment is in it.
        await(() -> !posts().isEmpty());
        JSONObject first = posts().get(0);
        // 11 is v1's id from the metadata.
        assertEquals(11, first.getJSONArray("enrolled").getLong(0));
        // Exactly one IDS record: the enrolment.
        assertEquals(1, records(first, Config.IDS).size());
        // SnapshotData's JSON keys are blank: its version, put last, is what "results" holds under "".
        long before = first.getJSONObject("results").getLong("");

        // Offline, a track waits (its own upload would follow 30 s later); back online, it is sent at once.
        Apptimize.setOffline(true);
        Apptimize.track("ev1");
        final CountDownLatch dispatched = new CountDownLatch(1); // track(name) runs on the facade's serial executor
        // The executor is serial, so once this empty task has run, the track queued before it has
        // run too, and the count below is not racing it.
        Dispatcher.dispatch(new SdkTask() {
            @Override
            public void run() {
                dispatched.countDown();
            }
        });
        assertTrue(dispatched.await(10, TimeUnit.SECONDS));
        // Still only the automatic upload: while offline, the tracked event is held.
        assertEquals(1, posts().size());
        Apptimize.setOffline(false);
        await(() -> posts().size() == 2);
        JSONObject second = lastPost();
        // The second upload names the first's version as lastVersion and carries the next number,
        // one higher.
        assertEquals(before, second.getLong("lastVersion"));
        assertEquals(before + 1, second.getJSONObject("results").getLong(""));
        // The event's name and its (empty) attributes are written under the same blank key: the attributes win,
        // so "ev1" never reaches the server.
        assertEquals(0, records(second, Config.VARIANT).get(0).getJSONObject("").length());

        // track(name, value) writes the value under the blank key, and filterPayloads takes the first character
        // of each key: that throws (StringIndexOutOfBoundsException) in every later upload, so nothing more is sent.
        Apptimize.track("metric", 2.5);
        // Going offline and back online prompts an upload; a second later there are still only two
        // posts.
        Apptimize.setOffline(true);
        Apptimize.setOffline(false);
        Thread.sleep(1000);
        assertEquals(2, posts().size());
    }

    @Test
    public void j10OfflineBeforeSetupThenOnlineTheDownloadRunsAndAFailedOneIsRetried() throws Exception {
        // Offline before setup: setup makes no request at all.
        Apptimize.setOffline(true);
        setup();
        assertTrue(server.received().isEmpty());
        // The test's own AppConfig with short intervals: AppConfig.fromJson reads every interval under the blank key.
        Apptimize.offlineController.download.config.report(
                new AppConfigBuilder(AppConfig.DEFAULT).merge(AppConfig.fromJson(new JSONObject().put("", 200L))).build());
        server.refuse("/metadata/" + KEY, 500);
        Apptimize.setOffline(false);
        await(() -> server.received().size() >= 2); // the failed download and its retry
        // Once the server accepts again, a later retry succeeds and the variant is enrolled.
        server.accept("/metadata/" + KEY);
        await(ResultsAndMetadataTest::enrolled);
    }

    @Test
    public void aRefusedUploadIsKeptAndSentAgain() throws Exception {
        // Refused before start, so the upload that follows the metadata gets a 503.
        server.refuse("/results", 503);
        start();
        await(() -> !posts().isEmpty()); // refused
        server.accept("/results");
        // Going offline and back online prompts a new upload attempt, which carries the kept batch
        // again.
        Apptimize.setOffline(true);
        Apptimize.setOffline(false);
        await(() -> posts().size() == 2);
        // the refused POST and the next one both carry the enrolment record
        assertEquals(1, records(posts().get(0), Config.IDS).size());
        assertEquals(1, records(posts().get(1), Config.IDS).size());
    }
}
