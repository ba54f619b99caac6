/*
 * Drives the experiment engine through the settings and experiment manager that the façade's setup
 * creates. Metadata is built from META, applied through the settings' sender, and then enrolment,
 * listeners, code blocks, variables, filters and stored attributes are checked. setUp resets first
 * and runs setup with key1, so each test starts on a fresh façade. Listeners report on the main
 * looper, which the tests idle before reading what was heard. The last two tests use
 * RolloutManager and RolloutFetcher directly.
 */
package com.apptimize;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The experiments engine (J3-J7, J9, J16) through ApptimizeSettings and ExperimentManager as
 * Apptimize.setup joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class ExperimentEngineTest {
    // Test t1: v1 (weight 1) and v2 (weight 0), so every user gets v1.
    static final String META = "{'sequence':1,'experiments':[{'id':1,'name':'t1','variants':["
            + "{'id':11,'name':'v1','weight':1,'fields':[{'key':'flag','type':'boolean','value':true},"
            + "{'key':'color','type':'string','value':'red'},{'key':'block','type':'code','value':'variation1'}]},"
            + "{'id':12,'name':'v2','weight':0,'fields':[{'key':'block','type':'code','value':'variation2'}]}]}%s]%s}";

    private ApptimizeSettings settings;
    private ExperimentManager manager;
    /**
     * Collects what the listeners report, in call order, as short strings compared against
     * expected lists.
     */
    private final List<String> heard = new ArrayList<String>();

    /** The app's code-block test. */
    public static class Block extends ApptimizeTest {
        /**
         * Records, in order and across calls, which method runTest invoked.
         */
        final List<String> ran = new ArrayList<String>();

        @Override
        public void baseline() {
            ran.add("baseline");
        }

        public void variation1() {
            ran.add("variation1");
        }

        public void variation2() {
            ran.add("variation2");
        }
    }

    @Before
    public void setUp() {
        // Resetting first clears anything that another test class left in the façade's statics.
        tearDown();
        Apptimize.setup(RuntimeEnvironment.getApplication(), "key1");
        settings = Apptimize.settings;
        manager = settings.getExperimentManager();
    }

    @After
    public void tearDown() {
        SdkReset.reset();
    }

    private static Traceable meta(String experiment, String top) throws Exception {
        // Fills the two %s slots of META (more experiments after t1, then more top-level keys) and
        // turns the single quotes into double quotes before parsing.
        return Traceable.fromJson(new JSONObject(String.format(META, experiment, top).replace('\'', '"')), null);
    }

    /** Applies metadata on the SDK thread, as the download's MetadataProcessor does. */
    private void apply(Traceable metadata) {
        // The update goes through the settings' sender instead of running on the test thread; the
        // assertions after apply read the result straight away, without waiting.
        settings.getSender().execute(new SdkTask() {
            @Override
            public void run() {
                manager.processExperimentsUpdate(metadata);
            }
        });
    }

    private <T> T read(String name, String type, T defaultValue) {
        // Builds a variable with the given name, type and default and asks the settings for its
        // current value, so the default comes back whenever no matching field applies.
        return settings.getVariableValue(new ApptimizeVar<T>(name, null, type, defaultValue, null));
    }

    @Test
    public void metadataEnrolsTheUserAndTheEnrolmentListenerHears() throws Exception {
        settings.addEnrollmentListener(new Apptimize.OnTestEnrollmentChangedListener() {
            public void onEnrolledInTest(ApptimizeTestInfo info) {
                heard.add("in " + info.getTestName());
            }

            public void onUnenrolledInTest(ApptimizeTestInfo info, Apptimize.UnenrollmentReason reason) {
                heard.add("out " + info.getTestName() + "/" + info.getEnrolledVariantName() + " " + reason);
            }
        });
        settings.addProcessedListener(() -> heard.add("processed"));
        apply(meta("", ""));
        // v2 weighs 0, so enrolment always lands on v1, and its variant id 11 becomes the only
        // active id.
        assertEquals("v1", settings.getTestInfos().get("t1").getEnrolledVariantName());
        assertEquals(Collections.singleton(11L), manager.getActiveTestIds());
        // The listeners are called on the main looper, so it is idled before checking; the
        // processed notice comes before the enrolment.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("processed", "in t1"), heard);

        // A new customer user id unenrols the user, re-evaluates and enrols anew (v2 weighs 0: v1 again).
        heard.clear();
        Apptimize.setCustomerUserId("u2");
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("out t1/v1 CUSTOMER_USER_ID_CHANGED", "processed", "in t1"), heard);
        assertEquals("v1", settings.getTestInfos().get("t1").getEnrolledVariantName());
    }

    @Test
    public void codeBlockRunsTheEnrolledVariantAndBaselineWithoutOne() throws Exception {
        settings.addExperimentRunListener((test, variant, first) -> heard.add(test + "/" + variant + " " + first));
        settings.addTestRunListener((info, first) -> heard.add(info.getTestName() + " " + first));
        apply(meta("", ""));
        Block block = new Block();
        // runTest returns null both for the enrolled block and for an unknown name; the block's
        // list shows what ran: variation1 for v1, and baseline when no test holds the name.
        assertNull(settings.runTest("block", block));
        assertNull(settings.runTest("noSuchBlock", block));
        assertEquals(Arrays.asList("variation1", "baseline"), block.ran);
        ShadowLooper.idleMainLooper();
        // The experiment-run listener gets the test and variant names with true for a first run,
        // and the test-run listener gets the test name with YES; nothing was heard for
        // noSuchBlock.
        assertEquals(Arrays.asList("t1/v1 true", "t1 YES"), heard);
    }

    @Test
    public void variableAndFlagReadTheirVariantValueElseTheDefault() throws Exception {
        // Before any metadata the flag is unknown, so the default comes back.
        assertEquals(Boolean.FALSE, read("flag", BooleanField.TYPE, Boolean.FALSE));
        // The extra top-level keys add a values entry holding a boolean flag and an instant-update
        // override holding an int field.
        apply(meta("", ",'values':[{'key':'dark','source':{'id':7,'type':'boolean','value':true}}],"
                + "'overrides':[{'id':5,'name':'iu','kind':'instantUpdate','fields':[{'key':'size','type':'int','value':3}]}]"));
        // Flags from the metadata's values and instant updates belong to no variant: read at once.
        assertEquals(Boolean.TRUE, read("dark", BooleanField.TYPE, Boolean.FALSE));
        assertEquals(3, (int) read("size", IntegerField.TYPE, 0));
        assertEquals(Collections.singleton("iu"), settings.getInstantUpdateInfos().keySet());
        assertEquals(Boolean.TRUE, read("flag", BooleanField.TYPE, Boolean.FALSE));
        assertEquals("red", read("color", StringField.TYPE, "blue"));
        // shape appears in no metadata, so its default blue is returned.
        assertEquals("blue", read("shape", StringField.TYPE, "blue"));
        // Read with another type than the metadata's: refused, the default is given.
        assertEquals(1.5, read("color", DoubleField.TYPE, 1.5), 0);
    }

    @Test
    public void filtersDecideEnrolmentAsTheBlankKeysLeaveThem() throws Exception {
        // The attribute is set before either metadata, so a filter on country could match if it
        // were evaluated.
        settings.setAttribute(AttributeKey.USER, "country", "de");
        // Feature's JSON keys are all "": a filter holding the "" key is read as build variable,
        // constant and internal variable at once, which Feature.fromJson refuses.
        try {
            meta(",{'id':2,'name':'t2','filters':[{'':'de'}],'variants':[{'id':21,'name':'a'}]}", "");
            fail();
        } catch (JSONException expected) {
        }
        // Without the "" key the operator reads as unrecognized, so the filter evaluates to
        // nothing and keeps every user out, whatever the attribute; t1 has no filter and lets in.
        apply(meta(",{'id':2,'name':'t2','filters':[{'country':'de'}],'variants':[{'id':21,'name':'a'}]}", ""));
        // t2 parses, but its filter lets nobody in, so t1 is the only test among the test infos.
        assertEquals(Collections.singleton("t1"), settings.getTestInfos().keySet());
    }

    @Test
    public void attributesSetAreReadBackAndKeptAcrossARestart() {
        settings.setAttribute(AttributeKey.USER, "plan", "gold");
        settings.setAttribute(AttributeKey.USER, "age", 42);
        assertEquals("gold", settings.getUserAttribute("plan"));
        assertEquals(42, settings.getAttributes(AttributeKey.USER).get("age"));
        // An upload or an evaluation context holds the attributes outside the store's lock: a later
        // change must not reach into the map it holds.
        Map<String, Object> held = manager.getAllAttributes();
        settings.setAttribute(AttributeKey.USER, "plan", "silver");
        assertTrue(held.containsValue("gold") && !held.containsValue("silver"));
        // Setting a null value makes the attribute read back as null.
        settings.setAttribute(AttributeKey.USER, "plan", null);
        assertNull(settings.getUserAttribute("plan"));
        tearDown();
        setUp(); // a restart reads back what the earlier run stored
        assertEquals(42, settings.getUserAttribute("age"));
        // clearAttributes empties the user attributes that survived the restart.
        settings.clearAttributes(AttributeKey.USER);
        assertTrue(settings.getAttributes(AttributeKey.USER).isEmpty());
    }

    /**
     * A RolloutCondition that answers fixed values, used to steer which stage RolloutManager
     * picks.
     */
    private static RolloutCondition condition(boolean skips, boolean eligible) {
        return new RolloutCondition() {
            public boolean skipsBucketing() {
                return skips;
            }

            public boolean isEligible() {
                return eligible;
            }
        };
    }

    /**
     * Initialises RolloutManager with a UUID whose last twelve hex digits are given, so only the
     * bucketed bits change, and returns the stage that was reached.
     */
    private static int rollout(String lastBits, RolloutCondition condition) {
        RolloutManager.initialize(RuntimeEnvironment.getApplication(),
                "00000000-0000-4000-8000-" + lastBits, condition);
        return RolloutManager.getStateValue();
    }

    @Test
    public void rolloutStageIsDecidedByBucketAndEligibility() {
        // Bucket = last 28 bits of the key / 0x0FFFFFFF; rolling out below 0.5, enabled below 0.25.
        // (The stored stage is read from new File("", ""): blank names, so it is never found.)
        assertEquals(RolloutStage.ENABLED.getValue(), rollout("000000000001", condition(false, true)));
        assertTrue(RolloutManager.isEnabled());
        // 0x6000000 / 0x0FFFFFFF is about 0.375, between 0.25 and 0.5: rolling out; 0x0FFFFFFF
        // gives 1.0, so that device is not in the bucket.
        assertEquals(RolloutStage.ROLLING_OUT.getValue(), rollout("000006000000", condition(false, true)));
        assertEquals(RolloutStage.NOT_IN_BUCKET.getValue(), rollout("00000fffffff", condition(false, true)));
        assertFalse(RolloutManager.isRollingOut());
        // A condition that skips bucketing and is not eligible excludes the device whatever its
        // bucket, and a key that is not a UUID is excluded even with an eligible condition.
        assertEquals(RolloutStage.EXCLUDED.getValue(), rollout("00000fffffff", condition(true, false)));
        RolloutManager.initialize(RuntimeEnvironment.getApplication(), "not-a-uuid", condition(true, true));
        assertEquals(RolloutStage.EXCLUDED.getValue(), RolloutManager.getStateValue());
    }

    @Test
    public void rolloutFetchFeedsTheTagGroupsAndCompletesOnce() {
        // TagGroups gets an executor that runs each task at once on the calling thread, so the
        // whole fetch finishes before the assertions.
        TagGroups tags = new TagGroups(task -> task.run());
        List<String> done = new ArrayList<String>();
        // The fetch function answers k1 with one tag and fails k2; under CONTINUE the failure
        // still lets the fetch complete, k2 adds nothing to the groups and the completion task
        // runs exactly once.
        new RolloutFetcher(tags).fetchAll(Arrays.asList("k1", "k2"), (key, listener) -> {
            if (key.equals("k1")) {
                listener.onFetchSuccess(key, Collections.singleton("r1"));
            } else {
                listener.onFetchFailure("down");
            }
        }, new SdkTask() {
            public void run() {
                done.add("done");
            }
        }, FailurePolicy.CONTINUE);
        assertEquals(Collections.singletonMap("k1", Collections.singleton("r1")), tags.getTagGroups());
        assertEquals(Arrays.asList("done"), done);
    }
}
