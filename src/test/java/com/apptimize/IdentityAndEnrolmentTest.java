/*
 * Runs the full façade against a StandInServer that serves metadata built from META. start sets
 * that metadata, calls setup and idles the main looper until the experiments-processed listener
 * fires. The tests then check several things: how customer ids spread users over weighted
 * variants, that the anonymous id survives a reset, that a winner override replaces the variants'
 * values, that reading a code field as a flag gives false, and that null names are refused without
 * stopping the next upload. Each test gets its own server and a reset façade before and after.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import stubs.StandInServer;

/** Issue 14 through the façade against the stand-in: anonymous id, bucketing by customer id, winners, null names. */
@RunWith(RobolectricTestRunner.class)
public class IdentityAndEnrolmentTest {
    private static final String KEY = "key14";
    // Test t1: v1 (weight 1) and v2 (weight 3); %s adds overrides.
    private static final String META = "{'sequence':1,'resultsUrls':['%s/results'],'experiments':[{'id':1,'name':'t1',"
            + "'variants':[{'id':11,'name':'v1','weight':1,'fields':[{'key':'color','type':'string','value':'red'},"
            + "{'key':'blk','type':'code','value':'variantA'}]},{'id':12,'name':'v2','weight':3,'fields':["
            + "{'key':'color','type':'string','value':'green'}]}]}]%s}";

    private StandInServer server;

    @Before
    public void reset() throws Exception {
        SdkReset.reset();
        server = new StandInServer(0);
    }

    @After
    public void stop() {
        Apptimize.setOnTestEnrollmentChangedListener(null);
        SdkReset.reset();
        server.stop();
    }

    /** setup against the stand-in serving META (+ overrides), then waits until the metadata has been processed. */
    private void start(String overrides) throws Exception {
        // The first %s is the server's own URL, so results are uploaded to its /results path; the
        // second adds top-level keys such as overrides.
        server.setMetadata(String.format(META, server.getUrl(), overrides).replace('\'', '"'));
        CountDownLatch processed = new CountDownLatch(1);
        // The listener is added before setup so a notice sent during setup is not missed, and it
        // is removed once it fires so later processing does not touch the latch.
        Apptimize.OnExperimentsProcessedListener listener = processed::countDown;
        Apptimize.addOnExperimentsProcessedListener(listener);
        Apptimize.setup(RuntimeEnvironment.getApplication(), KEY, new ApptimizeOptions().setServerUrl(server.getUrl()));
        await(() -> { // the listeners are told on the main thread, which the test idles while it waits
            ShadowLooper.idleMainLooper();
            return processed.getCount() == 0;
        });
        Apptimize.removeOnExperimentsProcessedListener(listener);
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Polls up to 200 times at 20 ms, about 4 s, then calls the condition once more, so a
        // timeout fails the assertion.
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    private static String variant() {
        return Apptimize.getTestInfo().get("t1").getEnrolledVariantName();
    }

    private int uploads() {
        int n = 0;
        // Counts the requests to /results among everything the server received.
        for (StandInServer.Received r : server.received()) {
            n += r.path.equals("/results") ? 1 : 0;
        }
        return n;
    }

    @Test
    public void customerIdsSpreadByWeightAndEachChangeIsHeardOnce() throws Exception {
        start("");
        List<String> heard = new ArrayList<>();
        Apptimize.setOnTestEnrollmentChangedListener(new Apptimize.OnTestEnrollmentChangedListener() {
            public void onEnrolledInTest(ApptimizeTestInfo info) {
                heard.add("in");
            }

            public void onUnenrolledInTest(ApptimizeTestInfo info, Apptimize.UnenrollmentReason reason) {
                heard.add("out " + reason);
            }
        });
        Map<String, Integer> counts = new HashMap<>();
        // Each of forty distinct customer ids triggers re-bucketing, and the variant is read right
        // after each change and tallied.
        for (int i = 0; i < 40; i++) {
            Apptimize.setCustomerUserId("cu" + i);
            counts.merge(variant(), 1, Integer::sum);
        }
        // weights 1:3 of 40 users: about 10 in v1
        assertTrue(counts.toString(), counts.get("v1") >= 5 && counts.get("v1") <= 15 && counts.get("v2") >= 25);
        ShadowLooper.idleMainLooper();
        // Each of the 40 changes gives one unenrolment and one enrolment, so there are 80 notices,
        // half of them unenrolments with CUSTOMER_USER_ID_CHANGED.
        assertEquals(80, heard.size());
        assertEquals(40, heard.stream().filter("out CUSTOMER_USER_ID_CHANGED"::equals).count());
    }

    @Test
    public void aRestartKeepsTheAnonymousIdAndANewCustomerIdReBuckets() throws Exception {
        start("");
        String anonymousId = Apptimize.getApptimizeAnonUserId();
        // The anonymous id is generated rather than taken from the app key, and it is the one the
        // test info carries.
        assertNotEquals(KEY, anonymousId);
        assertEquals(anonymousId, Apptimize.getTestInfo().get("t1").getAnonymousUserId());
        Apptimize.setCustomerUserId("first");
        // The primary database is opened directly, with a null executor, only to watch for the
        // saved rule_source row.
        Database db = new DatabaseProvider(RuntimeEnvironment.getApplication(), DatabaseType.PRIMARY, null).getDatabase();
        await(() -> { // the store saves after its 2 s debounce
            StoreReader reader = db.beginRead();
            try {
                String stored = reader.get("rule_source");
                return stored != null && stored.contains("metadata");
            } finally {
                reader.close();
            }
        });
        // The reset and the second start act as a restart, which must read the stored anonymous id
        // back.
        SdkReset.reset();
        start("");
        assertEquals(anonymousId, Apptimize.getApptimizeAnonUserId());
        Set<String> seen = new HashSet<>();
        // Twenty customer ids at weights 1:3 are expected to land in both variants.
        for (int i = 0; i < 20; i++) {
            Apptimize.setCustomerUserId("cu" + i);
            seen.add(variant());
        }
        assertEquals(2, seen.size());
    }

    @Test
    public void aWinnersValueIsServedInsteadOfTheVariants() throws Exception {
        start(",'overrides':[{'id':5,'name':'w1','key':'t1','kind':'winner','winnerVariantId':12,"
                + "'fields':[{'key':'color','type':'string','value':'blue'}]}]");
        // The winner's blue is served for color instead of either variant's value; t1 drops out of
        // the test infos, and the winner is reported with winning variant id 12.
        assertEquals("blue", ApptimizeVar.createString("color", "none").value());
        assertNull(Apptimize.getTestInfo().get("t1"));
        assertEquals(Long.valueOf(12), Apptimize.getInstantUpdateOrWinnerInfo().get("w1").getWinningVariantId());
    }

    @Test
    public void featureFlagOnACodeBlockIsFalseWithoutAnException() throws Exception {
        start("");
        Apptimize.setCustomerUserId("cu1"); // in v1, which holds the code block blk
        assertEquals("v1", variant());
        // blk is a code field, not a boolean, so the flag reads false; the log scan then shows
        // that no ClassCastException was logged along the way.
        assertFalse(Apptimize.isFeatureFlagOn("blk"));
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.throwable instanceof ClassCastException);
        }
    }

    @Test
    public void nullNamesAreRefusedAndTheNextUploadStillGoes() throws Exception {
        start("");
        await(() -> uploads() > 0); // the code uploads right after new metadata is applied
        int before = uploads();
        // Each null-named call must be refused without throwing, and the attribute read gives
        // null.
        Apptimize.track(null);
        Apptimize.setUserAttribute(null, "x");
        assertNull(Apptimize.getUserAttribute(null));
        CountDownLatch dispatched = new CountDownLatch(1); // track(name) runs on the façade's serial executor
        // This task runs after anything queued earlier on the same serial executor, so once it has
        // run, the null track has been handled.
        Dispatcher.dispatch(new SdkTask() {
            @Override
            public void run() {
                dispatched.countDown();
            }
        });
        assertTrue(dispatched.await(10, TimeUnit.SECONDS));
        Apptimize.setCustomerUserId("u9"); // re-evaluates; the code then requests an upload
        await(() -> uploads() > before);
    }
}
