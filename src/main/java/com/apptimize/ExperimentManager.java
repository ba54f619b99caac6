/*
 * Coordinates experiment enrollment by wiring a rule source, an enrollment engine, attribute and
 * metrics stores, an analytics tracker and a sync coordinator, then routing events, metrics,
 * attribute changes and active-test changes through them. Changes to targeting inputs call
 * processUpdate, which builds a ConfigSnapshot from the current attributes, flags, custom events
 * and tag groups and asks the engine to evaluate it with a completion task. The static forwarding
 * methods at the end let other classes in the package drive the private steps that follow
 * evaluation: applyUpdate, refreshExperiments, diffStates and the enrollment notifications. Most
 * public methods lock on this instance and return early once shutdown has set closed. Listener
 * callbacks are posted to the main thread after the lock is released, and the test-info and
 * instant-update caches are dropped whenever enrollment or processed notifications fire.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class ExperimentManager {
    static final String logTag = ExperimentManager.class.getSimpleName();
    /**
     * Table of 81 strings used as log messages, attribute keys and reflection names, each read by
     * a fixed index at its use site, so reordering entries changes every place that reads them; it
     * is filled once when the class is first initialised.
     */
    private static final String[] STRINGS;

    static {
        // The length must cover the highest index read anywhere in the class, 80 in the
        // constructor; reading past the end throws ArrayIndexOutOfBoundsException.
        String[] decoded = new String[81];
        for (int index = 0; index < decoded.length; index++) {
            decoded[index] = decode("");
        }
        STRINGS = decoded;
    }

    // Strings are stored XOR-encoded with a repeating five-value key
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 46;
                    break;
                case 1:
                    key = 115;
                    break;
                case 2:
                    key = 6;
                    break;
                case 3:
                    key = 74;
                    break;
                default:
                    key = 37;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning returns the canonical String instance, so equal table entries share one
        // object.
        return new String(chars).intern();
    }

    /**
     * Taken from sdkContext in the constructor; it is read only by updateDeviceState, for the
     * current time and state.
     */
    private final TaskScheduler eventStore;
    private final RuleSource ruleSource;
    /**
     * Attached to this manager in the constructor; used to request syncs, schedule and perform
     * uploads, and stopped by shutdown.
     */
    final SyncCoordinator updateScheduler;
    private final EnrollmentEngine enrollmentEngine;
    final AnalyticsTracker analyticsTracker;
    private final EventLog eventLog;
    private final ConfigManager metricsStore;
    private final AttributeStore attributeStore;
    private final FeatureFlagSource featureFlags;
    private final TagGroups groupStore;
    /**
     * Receives every old and refreshed snapshot, decides through trackOnce whether a test and
     * cycle are newly tracked, and supplies the participation timestamps read by buildTestInfo.
     */
    private final ChecksumTracker enrollmentRecorder;
    final boolean offlineMode;
    private final boolean reflectionEnabled;
    private final String appKey;
    private String customerUserId;
    private final DataSource attributesSource;
    private final Context context;
    private final TaskExecutor executor;
    /**
     * RefreshStateTask built in the constructor; it runs at most once, either at construction or
     * from runPendingTask, and is set to null after it runs or is discarded.
     */
    private SdkTask pendingTask;
    private ActionQueue sdkContext;

    private Apptimize.OnExperimentRunListener experimentRunListener;
    private Apptimize.OnTestRunListener testRunListener;
    private Apptimize.OnTestEnrollmentChangedListener enrollmentListener;

    private RemoteCaller remoteCaller;
    /**
     * Running total of the deltas applied by adjustPendingCount in local mode; reaching zero
     * triggers an engine flush.
     */
    private int pendingCount = 0;
    /**
     * Volatile so that the early closed checks made outside the lock see the value written by
     * shutdown.
     */
    volatile boolean closed = false;

    /**
     * Copy-on-write lists let readers iterate while listeners are added or removed without a
     * ConcurrentModificationException.
     */
    List<Task> reportListeners = new CopyOnWriteArrayList<Task>();
    private List<Apptimize.OnExperimentsProcessedListener> processedListeners = new CopyOnWriteArrayList<Apptimize.OnExperimentsProcessedListener>();
    private List<ExperimentEventListener> eventListeners = new CopyOnWriteArrayList<ExperimentEventListener>();

    /**
     * Tests whose participation was already handled since refreshExperiments last cleared the set.
     * A false result from add is the duplicate guard in markTestAsParticipated and unenrollTest.
     */
    private final Set<Long> processedTestIds = new HashSet<Long>();
    /**
     * Seeded from the stored rule set, or empty when there is none. It changes through add, remove
     * and clear and is written back by updateActiveTests. getActiveTestIds reads the engine's set,
     * not this field.
     */
    private final Set<Long> activeTestIds;

    /**
     * Passed unchanged to every evaluation and enrollment call on the engine.
     */
    private boolean forceSync;

    TrackingHelper trackingHelper;

    /**
     * Both handles are filled by initReflection, and reportToExternalSdk does nothing unless both
     * are non-null.
     */
    private Method trackTestInfoMethod = null;
    private Method setParticipatedTestsMethod = null;
    private ExperimentConfig experimentConfig;

    /**
     * Null means stale; getTestInfos and getInstantUpdateInfos rebuild them lazily, and every
     * notification path resets them to null.
     */
    private Map<String, ApptimizeTestInfo> testInfoCache = null;
    private Map<String, ApptimizeInstantUpdateOrWinnerInfo> instantUpdateCache = null;
    /**
     * Null until refreshExperiments loads the enabled types. While null, trackTypedEvent passes
     * every type and filterPayloads keeps every key.
     */
    private Set<EventType> allowedEventTypes = null;

    public ExperimentManager(RuleSource ruleSource,
                             AnalyticsTracker analyticsTracker,
                             EventLog eventLog,
                             ConfigManager metricsStore,
                             AttributeStore attributeStore,
                             FeatureFlagSource featureFlags,
                             TagGroups groupStore,
                             ChecksumTracker enrollmentRecorder,
                             Apptimize.OnExperimentRunListener experimentRunListener,
                             Apptimize.OnTestRunListener testRunListener,
                             Apptimize.OnTestEnrollmentChangedListener enrollmentListener,
                             List<Apptimize.OnExperimentsProcessedListener> processedListeners,
                             DataSource attributesSource,
                             String recorderUrl,
                             String appKey,
                             String customerUserId,
                             Map<String, Object> allAttributes,
                             Map<String, Object> deviceAttributes,
                             ConfigSource checkpointStore,
                             ConfigSource configStore,
                             Interceptor executionInterceptor,
                             SyncCoordinator updateScheduler,
                             Context context,
                             ActionQueue sdkContext,
                             ExperimentConfig experimentConfig,
                             boolean offlineMode,
                             boolean reflectionEnabled,
                             boolean forceSync,
                             boolean defer) {
        int flags = AnalyticsEvent.guard;
        // Read before any other field is assigned, so sdkContext must be non-null on entry.
        this.eventStore = sdkContext.getScheduler();
        this.ruleSource = ruleSource;
        this.analyticsTracker = analyticsTracker;
        this.eventLog = eventLog;
        this.metricsStore = metricsStore;
        this.attributeStore = attributeStore;
        this.featureFlags = featureFlags;
        this.groupStore = groupStore;
        this.enrollmentRecorder = enrollmentRecorder;
        this.attributesSource = attributesSource;
        this.appKey = appKey;
        this.customerUserId = customerUserId;
        this.updateScheduler = updateScheduler;
        this.context = context;
        this.sdkContext = sdkContext;
        this.experimentRunListener = experimentRunListener;
        if (processedListeners!=null) {
            this.processedListeners.addAll(processedListeners);
        }
        this.testRunListener = testRunListener;
        this.enrollmentListener = enrollmentListener;
        this.offlineMode = offlineMode;
        this.experimentConfig = experimentConfig;
        this.reflectionEnabled = reflectionEnabled;
        this.forceSync = forceSync;

        // Only enrollExperimentAsync submits work to this executor, which wraps the shared one.
        executor = new TaskExecutor(Config.sharedExecutor);

        // Looks up the reflection handles before anything else can call reportToExternalSdk.
        initReflection();

        // The helper receives this while enrollmentEngine and remoteCaller are still unassigned.
        trackingHelper = new TrackingHelper(this);
        trackingHelper.start();

        try {
            // getDeclaredMethod matches the exact signature, so renaming adjustPendingCount or
            // changing its parameter from Integer to int makes this throw; the error is logged and
            // remoteCaller stays null.
            remoteCaller = new ReporterBuilder(this)
                    .withMethod(STRINGS[80], ExperimentManager.class.getDeclaredMethod("adjustPendingCount", Integer.class))
                    .build(sdkContext.getSender());
        } catch (NoSuchMethodException e) {
            SdkLog.errorForced(logTag, STRINGS[78], e);
        }

        groupStore.addListener(new GroupListener(this));

        // The engine receives the interceptors in this order: execution config, then tag groups,
        // then the caller-supplied interceptor.
        List<Interceptor> interceptors = new ArrayList<Interceptor>();
        interceptors.add(new ExecutionInterceptor(experimentConfig));
        interceptors.add(groupStore.getInterceptor());
        interceptors.add(executionInterceptor);

        enrollmentEngine = new EnrollmentEngine(ruleSource, checkpointStore, configStore, interceptors, this, experimentConfig,
                featureFlags, appKey, customerUserId, recorderUrl, sdkContext, groupStore.getGroups());
        // Attaches the scheduler only after the engine exists, since its later calls reach
        // engine-backed methods such as uploadEvents.
        updateScheduler.attach(this);

        enrollmentEngine.setListener(new EngineListener(this));

        // The non-short-circuit | makes both putAll calls always run, so device attributes are
        // stored even when the user attributes already reported a change; with || they would be
        // skipped.
        if (attributeStore.putAll(AttributeKey.USER, allAttributes) |
                attributeStore.putAll(AttributeKey.DEVICE, deviceAttributes)) {
            // Builds one record per active test through createTestKey; a test the engine cannot
            // find gets variant and cycle -1.
            List<EventRecord> records = new LinkedList<EventRecord>();
            for (Long testId : getActiveTestIds()) {
                records.add(createTestKey(testId));
                if (flags == 0) {
                    continue;
                }
                SdkTask.toggle = !SdkTask.toggle;
                break;
            }
            analyticsTracker.recordActiveTests(getActiveTestIds(), records);
        }

        pendingTask = new RefreshStateTask(this);

        // A stored rule set supplies the active tests from the previous run; otherwise the set
        // starts empty.
        RuleSet engineState = ruleSource.getRuleSet();
        if (engineState != null) {
            activeTestIds = engineState.getActiveTestIds();
            SdkLog.infoForced(logTag, STRINGS[79]+activeTestIds.toString());
        } else {
            activeTestIds = new HashSet<Long>();
        }

        // The refresh runs now unless the caller asked to defer and a stored rule set exists; with
        // no stored rule set it runs regardless of defer.
        if (!defer || engineState == null) {
            pendingTask.run();
            pendingTask = null;
        }
    }

    /**
     * Drops the deferred task without running it once the engine already has a snapshot; otherwise
     * runs it. Either way pendingTask is cleared, so later calls do nothing.
     */
    public void runPendingTask() {
        if(getExperimentState() != null) {
            pendingTask = null;
        }
        else {
            if(pendingTask != null) {
                pendingTask.run();
            }
            pendingTask = null;
        }
    }

    /**
     * Sends an unenrollment notice with the customer-user-id-changed reason for each entry of the
     * given snapshot; a null snapshot sends nothing.
     */
    private void unenrollAll(ExperimentSnapshot oldSnapshot) {
        int flags = AnalyticsEvent.guard;
        if (oldSnapshot==null)
            return;

        for (AbVariant entry : oldSnapshot.getEntriesFor(oldSnapshot.getIds())) {
            notifyUnenrolled(entry, Apptimize.UnenrollmentReason.CUSTOMER_USER_ID_CHANGED);
            if (flags != 0)
                break;
        }
    }

    /**
     * @param oldSnapshot Current engine snapshot
     * @param currentSnapshot Newly generated engine snapshot
     */
    private void diffStates(ExperimentSnapshot oldSnapshot, ExperimentSnapshot currentSnapshot) {
        // setCustomerUserId passes null as the old snapshot, so the comparison has only the new
        // snapshot to work from.
        ExperimentSnapshot.notifyChanges(oldSnapshot, currentSnapshot, new DiffCallback(this));
    }

    /**
     * Full re-evaluation whose completion task does nothing.
     */
    final synchronized void refreshState() {
        processUpdate(new NoOpTask(this));
    }

    /**
     * @param task to perform once processing is complete
     */
    private synchronized void processUpdate(final SdkTask task) {
        // The same metrics state is given to the evaluation and to its result callback, so results
        // stay paired with the state they were computed from.
        SnapshotData state = metricsStore.getState();
        enrollmentEngine.evaluate(state, activeTestIds, forceSync, buildEvaluationContext(),
                new ResultsCallbackTask(this, state, task));
    }

    /**
     * Hands the previous snapshot to the recorder, then asks for a sync when the evaluated state
     * is newer than the last one recorded or when the tracker needs one. For example, state
     * version 5 against a last version of 4 requests a sync.
     */
    private synchronized void applyUpdate(SnapshotData state) {
        SdkLog.debug(logTag, STRINGS[2]);
        ExperimentSnapshot oldSnapshot = getExperimentState();

        if (oldSnapshot!=null) {
            enrollmentRecorder.onSnapshot(oldSnapshot);
        }

        if(state.getVersion()>metricsStore.getLastVersion() || analyticsTracker.needsSync()) {
            updateScheduler.requestSync();
        }
    }

    synchronized void enrollExperiment(Traceable traceable, String name, String variant, boolean persist) {
        if(closed) return;
        // Synchronous enrollment with no completion task; it uses the current metrics state and
        // targeting context.
        enrollmentEngine.enroll(traceable, name, variant, persist, metricsStore.getState(), activeTestIds, forceSync, buildEvaluationContext(), null);
    }

    void enrollExperimentAsync(Traceable traceable, String name, String variant, boolean persist) {
        // Runs the enrollment on the executor through EnrollTask, so the caller returns before
        // enrollment happens.
        executor.execute(new EnrollTask(this, traceable, name, variant, persist));
    }

    /**
     * @param task to perform once processing is complete
     */
    public synchronized void enrollExperimentWithCallback(Traceable traceable, String name, String variant, SdkTask task) {
        if(closed) return;

        enrollmentEngine.enrollWithTask(traceable, name, variant, metricsStore.getState(), activeTestIds, forceSync, buildEvaluationContext(), task);
    }

    public synchronized void processExperimentsUpdate(Traceable traceable) {
        if(closed) return;
        enrollmentEngine.process(traceable);
    }

    public synchronized void reset() {
        if(closed) return;
        enrollmentEngine.reset();
    }

    /**
     * Runs after evaluation. It loads the enabled event types before anything records analytics,
     * and clears processedTestIds so each test can be marked participated once more for the new
     * results.
     */
    private synchronized void refreshExperiments(boolean enrolledTestsUnchanged, SnapshotData state) {
        int flags = AnalyticsEvent.guard;
        allowedEventTypes = experimentConfig.getSettings().getEnabledTypes();
        analyticsTracker.setAllowedEventTypes(allowedEventTypes);

        processedTestIds.clear();

        List<EventRecord> records = new LinkedList<EventRecord>();
        for (Long testId : getActiveTestIds()) {
            records.add(createTestKey(testId));
            if (flags != 0) {
                break;
            }
        }

        // -1 marks an unchanged enrollment; otherwise the current rule set's event sequence is
        // recorded with the active tests.
        if (enrolledTestsUnchanged) {
            analyticsTracker.recordTestState(-1, getActiveTestIds(), records);
        } else {
            int sequence = getEngineState().getEvent().getSequence();
            analyticsTracker.recordTestState(sequence, getActiveTestIds(), records);
        }


        // The recorder sees the new snapshot before the metrics store is replaced with the
        // evaluated experiments.
        enrollmentRecorder.onSnapshot(getExperimentState());

        metricsStore.replaceState(state.getExperimentsById(), state.getExperiments());

        Map<String,Object> attrs;
        try {
            // The attribute source may throw; an empty map is used so that upload scheduling and
            // listener notification still happen.
            attrs = attributesSource.getAttributes();
        } catch (RuntimeException e) {
            SdkLog.error(logTag, STRINGS[53], e);
            attrs = new HashMap<String, Object>();
        }

        // Active tests are recorded again only when the source attributes actually changed the
        // store.
        if (attributeStore.putAll(AttributeKey.SOURCE, attrs)) {
            analyticsTracker.recordActiveTests(getActiveTestIds(), records);
        }

        updateScheduler.scheduleUpload();
        submitRefresh();
        notifyExperimentsProcessed();
    }

    /**
     * Runs NotifyReportListenersTask on the background executor instead of the calling thread.
     */
    final synchronized void submitRefresh() {
        Config.backgroundExecutor.submit(new NotifyReportListenersTask(this));
    }

    /** Notifies any listeners that new content is now available */
    final void notifyExperimentsProcessed() {
        // The listener list is copied and the caches dropped under the lock, and callbacks are
        // posted afterwards, so listeners do not run while this monitor is held.
        List<Apptimize.OnExperimentsProcessedListener> listenersCopy;
        synchronized (this) {
            SdkLog.verbose(logTag, STRINGS[50]);
            this.testInfoCache = null;
            this.instantUpdateCache = null;
            listenersCopy = new LinkedList<Apptimize.OnExperimentsProcessedListener>(processedListeners);
        }

        DeviceUtils.runOnMainThread(new NotifyProcessedTask(this, listenersCopy));
    }

    /**
     * Reads the enrollment-changed listener under the lock but builds the test info and posts the
     * callback after releasing it. Nothing is built when no listener is set.
     */
    private void notifyUnenrolled(AbVariant entry, final Apptimize.UnenrollmentReason reason) {
        Apptimize.OnTestEnrollmentChangedListener listener = null;
        synchronized (this) {
            SdkLog.verbose(logTag, STRINGS[77]);
            this.testInfoCache = null;
            this.instantUpdateCache = null;
            listener = this.enrollmentListener;
        }
        if (listener!=null) {
            final ApptimizeTestInfo info = buildTestInfo(entry);
            DeviceUtils.runOnMainThread(new NotifyUnenrolledTask(this, listener, info, reason));
        }
    }

    /**
     * Mirrors notifyUnenrolled for newly enrolled entries: the caches are cleared and the listener
     * read under the lock, then the callback is posted outside it.
     */
    private void notifyEnrolled(AbVariant entry) {
        Apptimize.OnTestEnrollmentChangedListener listener;
        synchronized (this) {
            SdkLog.verbose(logTag, STRINGS[3]);
            this.testInfoCache = null;
            this.instantUpdateCache = null;
            listener = this.enrollmentListener;
        }
        if (listener!=null) {
            final ApptimizeTestInfo info = buildTestInfo(entry);
            DeviceUtils.runOnMainThread(new EnrollmentNotifyTask(this, listener, info));
        }
    }

    /**
     * Gathers every targeting input into one snapshot. The sequence is 0 when the engine has no
     * rule set, otherwise the sequence of the rule set's event.
     */
    final synchronized ConfigSnapshot buildEvaluationContext() {
        int sequence = 0;
        if (getEngineState() != null) {
            sequence = getEngineState().getEvent().getSequence();
        }
        return new ConfigSnapshot(attributesSource, getAllAttributes(), getDeviceAttributes(), getFeatureFlags(), getCustomEvents(), getTagGroups(), experimentConfig.getSettings(), sequence);
    }

    /**
     * Adds the provided testId to the list of active tests and updates state.
     * @param testId
     */
    public void addActiveTest(Long testId) {
        if(closed) return;

        // Only the set change is locked; refreshState re-evaluates, and updateActiveTests then
        // stores the set in the rule set.
        synchronized (this) {
            activeTestIds.add(testId);
        }
        refreshState();
        updateActiveTests();
    }

    /**
     * Removes the provided testId from the list of active tests and updates state.
     * @param testId
     */
    public void removeActiveTest(Long testId) {
        if(closed) return;

        synchronized (this) {
            activeTestIds.remove(testId);
        }
        refreshState();
        updateActiveTests();
    }

    /** Clears active tests and updates state. */
    public void clearActiveTests()
    {
        if(closed) return;

        synchronized (this) {
            activeTestIds.clear();
        }
        refreshState();
        updateActiveTests();
    }

    public synchronized void addReportListener(Task listener) {
        reportListeners.add(listener);
    }

    public synchronized void addEventListener(ExperimentEventListener listener) {
        eventListeners.add(listener);
    }

    /** Stores the current active tests in the rule set. */
    public synchronized void updateActiveTests(){
        if(closed) return;

        // Builds a new rule set from the current one with this manager's active tests and stores
        // it. With no stored rule set the change stays in memory and an error is logged.
        RuleSet current = ruleSource.getRuleSet();
        if(current == null) {
            SdkLog.error(logTag, STRINGS[49]);
            return;
        }
        RuleSet ruleSet = current.withActiveTests(activeTestIds);
        ruleSource.setRuleSet(ruleSet);
    }

    /** Stores the current device state in the rule set. */
    public synchronized void updateDeviceState(){
        if(closed) return;

        // Same pattern as updateActiveTests, recording the scheduler's current time and state.
        RuleSet current = ruleSource.getRuleSet();
        if(current == null) {
            SdkLog.error(logTag, STRINGS[14]);
            return;
        }
        RuleSet ruleSet = current.withDeviceState(eventStore.getTime(), eventStore.getState());
        ruleSource.setRuleSet(ruleSet);
    }

    /**
     * Null when no rule set has been stored yet.
     */
    public synchronized Long getStateVersion(){
        RuleSet engine = ruleSource.getRuleSet();
        if(engine != null){
            return engine.getVersion();
        }
        return null;
    }

    /**
     * Reached through the remote caller by the name registered in the constructor. In local mode
     * the deltas accumulate here, so +1, +1, -1, -1 brings the count back to 0 on the last call,
     * and the engine is flushed under the lock.
     */
    private void adjustPendingCount(Integer delta) {
        SdkLog.debugLocal(logTag, STRINGS[45] + delta);
        // Outside local mode the change is reported instead of counted here
        if (!sdkContext.getSender().isLocal()) {
            remoteCaller.report(STRINGS[43], delta);
            if (AnalyticsEvent.guard == 0) {
                return;
            }
        }

        pendingCount += delta;
        SdkLog.debugLocal(logTag, STRINGS[44] + pendingCount);
        if (pendingCount == 0) {
            synchronized (this) {
                enrollmentEngine.flush();
            }
        }
    }

    public void registerHandler(HandlerRegistry registry) {
        // OperationCounter receives this manager when it is registered with the handler registry.
        registry.register(new OperationCounter(this));
    }

    public void recordEvents(List<Attribute> events) {
        if(closed) return;
        
        analyticsTracker.recordEvents(events);
    }

    public void recordDeferredEvents(List<Attribute> events) {
        if(closed) return;

        analyticsTracker.recordDeferredEvents(events);
    }

    /**
     * Looks up a variable by name and notifies the event listeners of the test it belongs to.
     * @param name
     * @return
     */
    public ValueField getVariable(String name) {
        // Variants take precedence over overrides. A key found among the variants returns at once,
        // an override is returned after a debug message chosen by its field type, and a key in
        // neither gives null.
        if (closed) return null;

        Long testId = null;
        ValueField variable = null;
        try {
          synchronized (this) {
            ExperimentSnapshot state = getExperimentState();

            if(state!=null) { 
                testId = state.getTestIdsByKey().get(name);

                variable = state.getVariantsByKey().get(name);
                if (variable != null) {
                    return variable;
                } else {
                    variable = state.getOverridesByKey().get(name);
                    if (variable != null) {
                        if (variable instanceof BooleanField) {
                            SdkLog.debugForced(logTag, STRINGS[58] + Field.describe(name) + STRINGS[61]);
                        } else {
                            SdkLog.debugForced(logTag, STRINGS[59] + Field.describe(name) + STRINGS[60]);
                        }
                    }
                }
            }
          }
        } finally {
            if (testId != null) {
                notifyVariableAccessed(testId);
            }
        }

        return variable;
    }

    //Let the event listeners know that the variable went through these code paths
    private void notifyVariableAccessed(long testId)
    {
        // Called both inside and outside the lock; the copy-on-write list tolerates listeners
        // being added during iteration.
        int flags = AnalyticsEvent.guard;
        for (ExperimentEventListener listener : eventListeners) {
            listener.onVariableAccessed(testId);
            if (flags != 0)
                break;
        }
    }

    //Let the event listeners know an event has occurred
    private void notifyListenersOfEvent(String eventName, EventType eventType, Map<String, Object> attributes)
    {
        int flags = AnalyticsEvent.guard;
        for (ExperimentEventListener listener : eventListeners) {
            listener.onEvent(eventName, eventType, attributes);
            if (flags != 0)
                break;
        }
    }

    /**
     * Snapshot, listeners and test info are read under the lock, and callbacks are posted
     * afterwards. Without a snapshot, or when the snapshot's source event is not Traceable, no
     * listener is called.
     */
    private void handleEnrollmentChange(Long testId, boolean justEnrolled)
    {
        Apptimize.OnExperimentRunListener runListener = null;
        Apptimize.OnTestRunListener testListener = null;
        AbVariant entry = null;
        ApptimizeTestInfo testInfo = null;
        synchronized (this) {
            ExperimentSnapshot state = getExperimentState();
            if (state==null)
                return;
            runListener = experimentRunListener;
            testListener = testRunListener;
            Event event = state.getSource().getEvent();
            if (event instanceof Traceable) {
                entry = ((Traceable)event).getVariant(testId);
                testInfo = buildTestInfo(entry);
                // First participation also reports to the external SDK and tracks two dimensions
                // built from the same test info, with the flag false and then true.
                if (justEnrolled) {
                    reportToExternalSdk(entry);
                    Set dimensions = new HashSet();
                    dimensions.add(TrackingHelper.createDimension(testInfo, false));
                    dimensions.add(TrackingHelper.createDimension(testInfo, true));
                    trackingHelper.track(dimensions);
                }
                if (AnalyticsEvent.guard != 0) {
                    entry = null;
                    testInfo = null;
                }
            }
        }
        // wait until after we traverse synchronized block to call listeners
        if (entry!=null) {
            TraceLog.log(STRINGS[55] + justEnrolled + STRINGS[57] + (runListener != null ?
                    STRINGS[54] : STRINGS[56]) + " " +
                    entry.getTestId() + "" + entry.getTestName() + "" +
                    entry.getVariantName());
            if (runListener != null) {
                DeviceUtils.runOnMainThread(new ExperimentRunNotifyTask(this, runListener, entry,
                        justEnrolled));
            }
        }
        if (testInfo != null && testListener != null) {
            DeviceUtils.runOnMainThread(new TestRunNotifyTask(this, testListener, testInfo, justEnrolled));
        }
    }

    /**
     * The caches are cleared before the guards, so even a call that returns early forces a
     * rebuild. A key that is only an override, and not in the variants, is not treated as
     * participation.
     */
    public synchronized void markTestAsParticipated(String featureName) {
        if(closed) return;
        SdkLog.verbose(logTag, STRINGS[51]);

        this.testInfoCache = null;
        this.instantUpdateCache = null;

        ExperimentSnapshot state = getExperimentState();
        if (state==null)
            return;
        Long testId = state.getTestIdsByKey().get(featureName);
        if (testId==null)
            return;
        AbVariant entry = findTest(testId);
        if (entry==null)
            return;

        if (!state.getVariantsByKey().containsKey(featureName))
            return;

        // trackOnce runs before the duplicate check, so the recorder sees each call even when
        // processedTestIds has already seen this test.
        boolean justEnrolled = enrollmentRecorder.trackOnce(testId, entry.getCycle());

        if (!processedTestIds.add(testId)) {
            return;
        }

        if (TraceLog.output != null) {
            TraceLog.log(STRINGS[52] + testId +
                    ""+entry.getTestName() + "" + entry.getVariantName());
        }

        // The per-test metrics item is removed, participation is recorded and listeners are
        // notified before the participation counts are persisted.
        metricsStore.removeItem(testId);
        analyticsTracker.recordParticipation(createTestKey(testId));

        handleEnrollmentChange(testId, justEnrolled);
        persistEnrollment(testId);

        updateScheduler.scheduleUpload();
    }

    /**
     * Prefers the engine's current rule set and falls back to the snapshot's source; null when
     * neither exists or the event is not Traceable.
     */
    private AbVariant findTest(long testId) {
        RuleSet rule = enrollmentEngine.getRuleSet();
        if (rule==null) {
            rule = getExperimentState().getSource();
            if (rule==null)
                return null;
        }

        Event event = rule.getEvent();
        if (!(event instanceof Traceable))
            return null;

        return ((Traceable)event).getVariant(testId);
    }

    /**
     * A test that cannot be found yields a record with -1 for variant and cycle; for example test
     * 42 gives (42, -1, -1).
     */
    private EventRecord createTestKey(long testId) {
        final AbVariant entry = findTest(testId);
        if (entry==null) {
            return new EventRecord(testId, -1L, -1L);
        }

        return new EventRecord(entry.getTestId(), entry.getVariantId(), entry.getCycle());
    }

    /**
     * Entries that cannot be found, or whose cycle is -1, are skipped. One key is built from the
     * test id and variant id, the other from the experiment id and variant id.
     */
    private void persistEnrollment(long testId) {
        AbVariant entry = findTest(testId);
        if (entry==null)
            return;
        if (entry.getCycle()==-1)
            return;
        String anonymousKey = ""+testId+""+entry.getVariantId();
        String keyWithAndroidId = ""+entry.getExperimentId()+""+entry.getVariantId();
        // Only when both keys already exist is nothing written; otherwise both are stored with the
        // cycle, so a missing key is filled in.
        if (attributeStore.getValue(AttributeKey.PARTICIPATION, anonymousKey)!=null &&
                attributeStore.getValue(AttributeKey.PARTICIPATION, keyWithAndroidId)!=null) {
            SdkLog.verboseForced(logTag, STRINGS[12]);
            return;
        }
        SdkLog.verboseForced(logTag, STRINGS[10]+anonymousKey+STRINGS[11]+
                keyWithAndroidId+STRINGS[13]+
                String.valueOf(entry.getCycle()));
        // setAttributes skips re-evaluation for the PARTICIPATION namespace, so these writes do
        // not start another processUpdate.
        setAttribute(AttributeKey.PARTICIPATION, anonymousKey, new Integer(entry.getCycle()));
        setAttribute(AttributeKey.PARTICIPATION, keyWithAndroidId, new Integer(entry.getCycle()));
    }

    /**
     * A stack trace is logged whether or not the manager is closed.
     */
    public void unenrollTest(long testId) {
        if (closed) {
            DebugLog.logStackTrace(STRINGS[66]+testId);
            return;
        }

        DebugLog.logStackTrace(STRINGS[67] + testId);
        synchronized (this) {
            // The duplicate guard has its own short lock, so a second call for the same test
            // returns before any work is done.
            if (!processedTestIds.add(testId)) {
                DebugLog.logKeyValue(STRINGS[69], testId);
                if(getActiveTestIds().contains(testId)) {
                    DebugLog.logKeyValue(STRINGS[68], testId);
                }
                return;
            }
        }

        try {
            synchronized (this) {
                metricsStore.removeItem(testId);
                // A test that is not active only loses its metrics item and gets an upload
                // scheduled, with no participation record.
                if(getActiveTestIds().contains(testId)) {
                    DebugLog.logKeyValue(STRINGS[70], testId);
                    analyticsTracker.recordParticipation(createTestKey(testId));

                    final AbVariant entry = findTest(testId);

                    boolean justEnrolled = false;
                    if(entry != null) {
                        // justEnrolled stays false when the entry cannot be found.
                        justEnrolled = enrollmentRecorder.trackOnce(testId, entry.getCycle());
                    }

                    handleEnrollmentChange(testId, justEnrolled);
                    persistEnrollment(testId);
                }
                updateScheduler.scheduleUpload();
            }
        } finally {
            // Listeners hear about the test even when the locked block throws.
            notifyVariableAccessed(testId);
        }
    }

    /**
     * Records a named metric associated with the current set of active tests.
     * @param param
     * @param value
     */
    public void recordMetric(String param, double value) {
        // addValue accumulates, so two calls with 2.0 and 3.0 add both values under the same name;
        // recordValue instead replaces the value.
        if (closed) return;

        synchronized (this) {
            metricsStore.addValue(param, value);
            Map<String, Object> attributes = new HashMap<String, Object>();
            attributes.put(STRINGS[17], value);
            analyticsTracker.trackEvent(param, EventType.CUSTOM, attributes);
            notifyListenersOfEvent(param, EventType.CUSTOM, attributes);
            this.updateScheduler.scheduleUpload();
        }
    }

    public void trackEvent(String eventName) {
        if (closed) return;

        synchronized (this) {
            // Counts one occurrence under the event name, with an empty attribute map.
            metricsStore.addValue(eventName, 1.0);
            Map<String, Object> attributes = new HashMap<String, Object>();
            analyticsTracker.trackEvent(eventName, EventType.CUSTOM, attributes);
            notifyListenersOfEvent(eventName, EventType.CUSTOM, attributes);
            updateScheduler.scheduleUpload();
        }
    }

    public void trackTypedEvent(String eventName, EventType eventType, Map<String, Object> attributes) {
        if (closed) return;

        // Tracing runs before the null check, so a null name is traced and then rejected with
        // NullPointerException.
        if ((TraceLog.output!=null)) {
            TraceLog.log(STRINGS[63] +
                    eventType + STRINGS[65] + (eventName!=null?eventName:STRINGS[64]) +
                    "");
        }

        if (eventName == null)
            throw new NullPointerException(STRINGS[62]);

        // While the enabled types are unknown, the event is let through and the tracker is asked
        // for the types; once they are known, disallowed types are dropped before any listener
        // hears of them.
        if (allowedEventTypes == null) {
            analyticsTracker.requestEventTypes();
        } else if (!allowedEventTypes.contains(eventType)) {
            return;
        }

        notifyListenersOfEvent(eventName, eventType, attributes);

        synchronized(this) {
            // no counter for these two event types
            if (eventType!=EventType.LIFECYCLE && eventType!=EventType.SYSTEM)
                metricsStore.addValue(eventType.getV3Prefix()+buildEventName(eventName, eventType, attributes), 1.0);
            analyticsTracker.trackEvent(eventName, eventType, attributes);
            updateScheduler.scheduleUpload();
        }
    }

    /**
     * Only INTERACTION and NAVIGATION events get a composite name; every other type keeps its name
     * unchanged. The composite name starts with one attribute, adds one of two alternatives chosen
     * by a matching type attribute, then adds a last attribute. A separator is inserted only when
     * text already precedes the piece.
     */
    private static String buildEventName(String eventName, EventType eventType, Map<String, Object> attributes) {
        if (eventType == EventType.INTERACTION || eventType == EventType.NAVIGATION) {
            String fullEventName = "";
            if (attributes.containsKey(STRINGS[31])) {
                fullEventName += attributes.get(STRINGS[36]);
            }

            if (STRINGS[30].equals(attributes.get(STRINGS[38]))) {
                if (attributes.containsKey(STRINGS[40])) {
                    if (fullEventName.length()>0) {
                        fullEventName += STRINGS[35];
                    }
                    fullEventName += attributes.get(STRINGS[28]);
                }
            } else if (STRINGS[37].equals(attributes.get(STRINGS[27]))) {
                if (attributes.containsKey(STRINGS[29])) {
                    if (fullEventName.length()>0) {
                        fullEventName += STRINGS[39];
                    }
                    fullEventName += attributes.get(STRINGS[41]);
                }
            }

            // With nothing collected before it, this last attribute becomes the whole name without
            // a separator.
            if (attributes.containsKey(STRINGS[33])) {
                if (fullEventName.length()>0) {
                    fullEventName += STRINGS[34] + attributes.get(STRINGS[42]) + "";
                } else {
                    fullEventName += attributes.get(STRINGS[32]);
                }
            }

            return fullEventName;
        } else {
            return eventName;
        }
    }

    public void recordAttributes(String eventName, Map<String, Object> attributes) {
        if (closed) return;

        synchronized (this) {
            // Only the tracker stores these attributes; the metrics store and event listeners are
            // not involved.
            analyticsTracker.recordAttributes(eventName, attributes);
            updateScheduler.scheduleUpload();
        }
    }

    public void recordEventOccurrence(String param) {
        if (closed) return;

        Map<String, Object> attributes = new HashMap<String, Object>();
        // Listeners are notified before the lock is taken, unlike recordMetric and trackEvent,
        // which notify while holding it.
        notifyListenersOfEvent(param, EventType.CUSTOM, attributes);
        synchronized (this) {
            metricsStore.addValue(param, 1.0);
            analyticsTracker.trackEvent(param, EventType.CUSTOM, attributes);
            updateScheduler.scheduleUpload();
        }
    }

    public void recordValue(String param, double value) {
        if (closed) return;

        synchronized(this) {
            // setValue replaces any earlier value for the name instead of adding to it.
            metricsStore.setValue(param, value);
            Map<String, Object> attributes = new HashMap<String, Object>();
            attributes.put(STRINGS[1], value);
            analyticsTracker.trackEvent(param, EventType.CUSTOM, attributes);
            notifyListenersOfEvent(param, EventType.CUSTOM, attributes);
            this.updateScheduler.scheduleUpload();
        }
    }

    public void uploadEvents() {
        if (closed) return;

        List<String> urls;
        SnapshotData state;
        RuleSet rule;
        Map<String, Object> storedAttributes;
        Map<String, Object> allAttributes;
        long lastVersion;
        List<JSONObject> analytics;

        // Everything needed for the upload is captured under the lock, including draining the
        // tracker's payloads, so the network call below runs without holding the monitor.
        synchronized (this) {
            rule = enrollmentEngine.getRuleSet();
            if (rule == null) {
                SdkLog.info(logTag, STRINGS[16]);
                return;
            }

            state = metricsStore.getState();
            storedAttributes = getStoredAttributes(attributeStore, AttributeKey.USER);
            allAttributes = attributeStore.getView();
            lastVersion = metricsStore.getLastVersion();
            analytics = analyticsTracker.drainPayloads();

            // The drained list is filtered in place and then uploaded as it stands.
            filterPayloads(analytics);

            urls = rule.getEvent().getResultsUrls();
            if (urls == null || urls.size() == 0) {
                SdkLog.info(logTag, STRINGS[15]);
                return;
            }

        }

        // A non-null connection means the upload went through; only then is the captured state
        // applied to the metrics store and the tracker told which payloads were sent.
        HttpURLConnection urlConnection = updateScheduler.upload(urls, rule, state, storedAttributes, allAttributes, lastVersion, analytics, getExperimentState());

        if (urlConnection != null) {
            metricsStore.applySnapshot(state);

            analyticsTracker.onUploaded(analytics, urlConnection);
        }
    }

    /**
     * Each payload's attribute object is keyed by names whose first character selects an event
     * type. A key whose prefix maps to a type that is not allowed is removed through the iterator.
     * Unknown prefixes are kept, and so is every key while the allowed types are still unknown.
     */
    protected void filterPayloads(List<JSONObject> analytics) {
        int flags = AnalyticsEvent.guard;
        for (JSONObject track : analytics) {
            JSONObject attrs = track.optJSONObject(STRINGS[26]);
            if (attrs!=null) {
                Iterator<String> keys = attrs.keys();
                do {
                    if (!keys.hasNext()) {
                        break;
                    }
                    String key = keys.next();
                    String prefix = key.substring(0, 1);
                    EventType type = AnalyticsEvent.eventTypesByPrefix.get(prefix);
                    if (type == null || allowedEventTypes == null || allowedEventTypes.contains(type))
                        continue;
                    keys.remove();
                } while (flags == 0);
            }
            if (flags != 0)
                break;
        }
    }

    /**
     * closed is set first so that the early checks made without the lock stop new work, then the
     * tracker, metrics store and scheduler are shut down.
     */
    public synchronized void shutdown() {
        closed = true;
        analyticsTracker.close();
        metricsStore.shutdown();
        updateScheduler.stop();
    }

    /** Retrieves the currently enrolled tests. */
    public synchronized List<JsonConverter> getEnrolledTests() {
        // A new empty list is returned when closed or when there is no snapshot yet.
        if(closed) return new ArrayList<JsonConverter>();

        ExperimentSnapshot state = enrollmentEngine.getSnapshot();
        if (state==null)
            return new ArrayList<JsonConverter>();

        return state.getEntries();
    }

    public synchronized RuleSet getEngineState() {
        return enrollmentEngine.getRuleSet();
    }

    /**
     * Sets information that is used in the targeting of experiments.
     * @param attributes a map of user attributes
     */
    public synchronized void setUserAttributes(Map<String, Object> attributes) {
        setAttributes(AttributeKey.USER, attributes);
    }

    /**
     * Reads straight from the store, with no closed check.
     */
    public synchronized Object getAttribute(AttributeKey key, String name) {
        return attributeStore.getValue(key, name);
    }

    public synchronized void setAttribute(final AttributeKey key, final String name, final Object value) {
        // Wraps the single pair in a map so it goes through the same change detection as bulk
        // updates.
        setAttributes(key, new SingleAttributeMap(this, name, value));
    }

    /** Updates the {@link AttributeKey} with the supplied attributes , and then updates state if necessary. */
    public synchronized void setAttributes(final AttributeKey key, Map<String, Object> attributes) {
        if (closed) return;

        // putAll reports whether anything changed; an unchanged store, or a write to the
        // PARTICIPATION namespace, ends here without re-evaluation.
        if (!attributeStore.putAll(key, attributes) || key == AttributeKey.PARTICIPATION) {
            return;
        }

        scheduleStateUpdate(STRINGS[46]);
    }

    /**
     * Marks the supplied AttributeKey as potentially changed and runs the local logic necessary to determine if state needs to be updated.
     */
    public synchronized void markAttributeChanged(AttributeKey type) {
        // Single-key form of markAttributesChanged.
        markAttributesChanged(Arrays.asList(type));
    }

    /**
     * Each listed namespace is removed from the store, and then an update is scheduled even if
     * nothing was removed.
     */
    public synchronized void markAttributesChanged(List<AttributeKey> types) {
        int flags = AnalyticsEvent.guard;
        if (closed) return;

        for (AttributeKey type : types) {
            attributeStore.removeNamespace(type);
            if (flags != 0)
                break;
        }

        scheduleStateUpdate(STRINGS[0]);
    }

    /**
     * Re-evaluation needs a rule set whose event is Traceable; otherwise the request is ignored.
     * The reason is passed to the completion task.
     */
    private synchronized void scheduleStateUpdate(String reason) {
        RuleSet engineState = enrollmentEngine.getRuleSet();
        if (engineState == null) {
            return;
        }

        if (!(engineState.getEvent() instanceof Traceable)) {
            return;
        }
        
        processUpdate(new DebugLogTask(this, reason));
    }

    private synchronized void initReflection() {
        try {
            // A missing class is logged only at info level. A missing method leaves at least one
            // handle null, and reportToExternalSdk checks both.
            Class<?> externalSdkClass = Class.forName(STRINGS[76]);
            trackTestInfoMethod = externalSdkClass.getDeclaredMethod(STRINGS[71],
                        String.class, Map.class);
            setParticipatedTestsMethod = externalSdkClass.getDeclaredMethod(STRINGS[74],
                    String.class, String[].class);
            SdkLog.infoForced(logTag, STRINGS[75]);
        } catch (ClassNotFoundException e) {
            SdkLog.infoForced(logTag, STRINGS[73]);
        } catch (NoSuchMethodException e) {
            SdkLog.errorForced(logTag, STRINGS[72]);
        }

    }

    /** Reports the variant and the participated tests to an optional external SDK via reflection. */
    public synchronized void reportToExternalSdk(AbVariant entry) {
        // Returns silently when either handle is missing or reflection is disabled. The methods
        // are static, so they are invoked with a null target.
        int flags = AnalyticsEvent.guard;
        if (trackTestInfoMethod==null || setParticipatedTestsMethod==null)
            return;
        if (!reflectionEnabled)
            return;

        try {
            String appKey = STRINGS[4];
            String testName = entry.getTestName();
            String variantName = entry.getVariantName();

            Map<String, Object> testInfo = new HashMap<String, Object>();
            testInfo.put(STRINGS[5], entry.getTestName());
            testInfo.put(STRINGS[8], entry.getVariantName());
            testInfo.put(STRINGS[9], testName + "" + variantName);

            trackTestInfoMethod.invoke(null, appKey, testInfo);

            // The participated list comes from getTestInfos, which may return the cached map.
            // Reflection failures are logged and not rethrown.
            Map<String, ApptimizeTestInfo> testDetails = getTestInfos();
            List<String> participatedTestIdentifiers = new ArrayList<String>();
            for (String testname : testDetails.keySet()) {
                ApptimizeTestInfo info = testDetails.get(testname);
                if (info.userHasParticipated()) {
                    participatedTestIdentifiers.add(info.getTestName() + ""
                            + info.getEnrolledVariantName());
                }
                if (flags != 0)
                    break;
            }

            setParticipatedTestsMethod.invoke(null, appKey,
                    participatedTestIdentifiers.toArray(new String[participatedTestIdentifiers
                            .size()]));
        } catch (IllegalAccessException e) {
            SdkLog.errorForced(logTag, STRINGS[7]);
        } catch (InvocationTargetException e) {
            SdkLog.errorForced(logTag, STRINGS[6]);
        }
    }

    /**
     * The participation time comes from the recorder's tracked map and the participation count
     * from the PARTICIPATION namespace, which defaults to 0 when absent. The cast relies on
     * persistEnrollment storing the cycle as an Integer.
     */
    private ApptimizeTestInfo buildTestInfo(AbVariant entry) {
        Long testId = entry.getTestId();
        Date lastTestInfoUpdateTimestamp = null;
        if(entry.getLastUpdated() != null){
            lastTestInfoUpdateTimestamp = DeviceUtils.toDate(entry.getLastUpdated());
        }

        Date participatedTimestamp = null;
        Map<Long, Long> participated = enrollmentRecorder.getTracked();
        if (participated.containsKey(testId)) {
            participatedTimestamp = DeviceUtils.toDate(participated.get(testId));
        }

        String keyWithAndroidId = ""+entry.getExperimentId()+""+entry.getVariantId();
        Integer participations = (Integer) attributeStore.getValue(AttributeKey.PARTICIPATION, keyWithAndroidId);
        if (participations==null)
            participations = 0;

        return new ApptimizeTestInfo(entry.getTestName(),
                entry.getExperimentId(),
                entry.getStartDate(),
                entry.getVariantName(),
                testId,
                lastTestInfoUpdateTimestamp,
                participatedTimestamp,
                enrollmentRecorder.contains(testId),
                entry.getVariantId(),
                entry.getCycle(),
                participations,
                getCustomerUserId(),
                getAppKey());
    }

    /** Gets the latest test info for all the active tests. */
    public synchronized Map<String, ApptimizeTestInfo> getTestInfos() {
        int flags = AnalyticsEvent.guard;

        if (testInfoCache != null) {
            SdkLog.verbose(logTag, STRINGS[24]);
            return testInfoCache;
        }

        Map<String, ApptimizeTestInfo> testInfos = new HashMap<String, ApptimizeTestInfo>();

        RuleSet engine = enrollmentEngine.getRuleSet();
        if (engine == null) {
            return Collections.unmodifiableMap(testInfos);
        }

        Event event = engine.getEvent();
        if (!(event instanceof Traceable)) {
            return Collections.unmodifiableMap(testInfos);
        }

        Traceable traceable = (Traceable)event;
        for (Long testId : getActiveTestIds()) {
            AbVariant entry = traceable.getVariant(testId);
            if (entry == null) {
                SdkLog.errorForced(logTag, STRINGS[22] + testId + STRINGS[23]);
                continue;
            }

            ApptimizeTestInfo testInfo = buildTestInfo(entry);
            testInfos.put(entry.getTestName(), testInfo);
            if (flags != 0)
                break;

        }

        SdkLog.verbose(logTag, STRINGS[25]);
        testInfoCache = Collections.unmodifiableMap(testInfos);
        return testInfoCache;
    }

    /** Gets the latest instant update info for all the active tests in a map */
    public synchronized Map<String, ApptimizeInstantUpdateOrWinnerInfo> getInstantUpdateInfos() {
        int flags = AnalyticsEvent.guard;
        if (instantUpdateCache != null) {
            SdkLog.verbose(logTag, STRINGS[48]);
            return instantUpdateCache;
        }

        Map<String, ApptimizeInstantUpdateOrWinnerInfo> updateInfos = new HashMap<String, ApptimizeInstantUpdateOrWinnerInfo>();
        RuleSet engine = enrollmentEngine.getRuleSet();
        if (engine == null) {
            return Collections.unmodifiableMap(updateInfos);
        }

        ExperimentSnapshot state = enrollmentEngine.getSnapshot();
        if (state==null) {
            return Collections.unmodifiableMap(updateInfos);
        }

        Event event = engine.getEvent();
        if (!(event instanceof Traceable)) {
            return Collections.unmodifiableMap(updateInfos);
        }

        Traceable traceable = (Traceable)event;
        Collection<ValueField> overrides = state.getOverridesByKey().values();
        List<JsonConverter> enrolledTests = state.getEntries();
        for (GroupNode test : traceable.getGroups()) {
            List<Field> fields = test.getFields();
            if (fields == null) {
                continue;
            }
            for (Field field : fields) {
                if ((field instanceof ValueField && overrides.contains(field)) ||
                        (field instanceof ListItemField && enrolledTests.contains(((ListItemField) field).getKey()))) {
                    UpdateKind kind;
                    String snapshotId;
                    if (test.isInstantUpdate()) {
                        snapshotId = test.getName();
                        kind = UpdateKind.INSTANT_UPDATE;
                    } else {
                        snapshotId = test.getName();
                        kind = UpdateKind.WINNER;
                    }
                    ApptimizeInstantUpdateOrWinnerInfo info = new ApptimizeInstantUpdateOrWinnerInfo(kind, test.isInstantUpdate() ? test.getInstantUpdateId() : null,
                            test.isInstantUpdate() ? test.getName() : null,
                            test.isWinner() ? test.getWinnerVariantId() : null,
                            test.isWinner() ? test.getName() : null,
                            test.getStartDate(), test.getEndDate(), getCustomerUserId(), getAppKey());
                    updateInfos.put(snapshotId, info);
                    break;
                }
            }
            if (flags != 0)
                break;
        }
        SdkLog.verbose(logTag, STRINGS[47]);

        instantUpdateCache = Collections.unmodifiableMap(updateInfos);
        return instantUpdateCache;
    }

    /**
     * Built fresh on every call and never cached. One unmodifiable map per variant, keyed by test
     * id.
     */
    public synchronized Map<Long, Map<String, Object>> getEnrolledTestDetails() {
        int flags = AnalyticsEvent.guard;
        Map<Long, Map<String, Object>> enrolledTestDetails = new HashMap<Long, Map<String, Object>>();
        RuleSet engine = enrollmentEngine.getRuleSet();
        if (engine == null) {
            return Collections.unmodifiableMap(enrolledTestDetails);
        }

        Event event = engine.getEvent();
        if (!(event instanceof Traceable)) {
            return Collections.unmodifiableMap(enrolledTestDetails);
        }

        for (AbVariant entry : ((Traceable) event).getVariants()) {
            Map<String, Object> entryInfoMap = new HashMap<String, Object>();
            entryInfoMap.put(STRINGS[20], entry.getTestId());
            entryInfoMap.put(STRINGS[19], entry.getVariantName());
            entryInfoMap.put(STRINGS[18], entry.getExperimentId());
            entryInfoMap.put(STRINGS[21], entry.getTestName());

            enrolledTestDetails.put(entry.getTestId(), Collections.unmodifiableMap(entryInfoMap));
            if (flags != 0)
                break;
        }

        return Collections.unmodifiableMap(enrolledTestDetails);
    }

    /**
     * Only a changed id does anything. The old enrollments are announced as unenrolled first, then
     * the new id goes to the tracker and engine, the user-dependent namespaces are cleared and
     * re-evaluated, and finally the current snapshot is compared against null.
     */
    public synchronized void setCustomerUserId(String customerUserId) {
        if (!ConfigInitializer.equal(this.customerUserId, customerUserId)) {
            unenrollAll(enrollmentEngine.getSnapshot());

            this.customerUserId = customerUserId;
            analyticsTracker.setCustomerUserId(customerUserId);
            enrollmentEngine.setCustomerUserId(customerUserId);

            List<AttributeKey> keys = new ArrayList<AttributeKey>();
            keys.add(AttributeKey.USER);
            keys.add(AttributeKey.ACCOUNT);
            keys.add(AttributeKey.HISTORY);
            keys.add(AttributeKey.TARGETING);
            keys.add(AttributeKey.PROFILE);
            markAttributesChanged(keys);

            diffStates(null, enrollmentEngine.getSnapshot());
        }
    }

    public String getCustomerUserId() {
        return customerUserId;
    }

    public String getAppKey() {
        return appKey;
    }

    /**
     * Sets the experiment run listener.
     *
     * @param listener
     *           the experiment run listener to be set
     */
    public synchronized void setExperimentRunListener(Apptimize.OnExperimentRunListener listener) {
        experimentRunListener = listener;
    }

    /**
     * Sets the test run listener.
     *
     * @param listener
     *          the test run listener to be set
     */
    public synchronized void setTestRunListener(Apptimize.OnTestRunListener listener) {
        testRunListener = listener;
    }

        /**
         * Sets the test enrollment changed listener.
         *
         * @param listener
         *          the test enrollment changed listener to be set
     */
    public synchronized void setTestEnrollmentChangedListener(Apptimize.OnTestEnrollmentChangedListener listener) {
            enrollmentListener = listener;
    }

    public synchronized void addExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        processedListeners.add(listener);
    }

    public synchronized void removeExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        processedListeners.remove(listener);
    }

    /**
     * Reads the engine's active set, which can differ from the activeTestIds field until an
     * evaluation has run.
     */
    final synchronized Set<Long> getActiveTestIds() {
        return enrollmentEngine.getActiveTestIds();
    }

    public synchronized DataSource getAttributesSource() {
        return attributesSource;
    }

    public synchronized ExperimentSnapshot getExperimentState() {
        return enrollmentEngine.getSnapshot();
    }

    public synchronized Map<String, Object> getAllAttributes() {
        // Read-only view of the store's combined attributes.
        return Collections.unmodifiableMap(attributeStore.getView());
    }

    public synchronized Map<String, Object> getDeviceAttributes() {
        return attributeStore.getNamespaced(AttributeKey.DEVICE);
    }

    public synchronized Map<String, Object> getAttributesFor(EntryFilter filter) {
        return attributeStore.filter(filter);
    }

    public synchronized Map<String, Object> getAttributesOfType(AttributeKey type) {
        return attributeStore.getNamespaced(type);
    }

    public synchronized Map<String, Boolean> getFeatureFlags() {
        return Collections.unmodifiableMap(featureFlags.getFlags());
    }

    public synchronized Map<String, Set<String>> getTagGroups() {
        return Collections.unmodifiableMap(groupStore.getTagGroups());
    }

    public synchronized List<Map<String, Object>> getCustomEvents() {
        return Collections.unmodifiableList(eventLog.getEvents());
    }

    /**
     * Static so that callers holding only a store can read one namespace.
     */
    public static Map<String, Object> getStoredAttributes(AttributeStore attributeStore,
                                                          AttributeKey key) {
        return attributeStore.getNamespaced(key);
    }

    /**
     * These package-level static methods forward to private methods so that other classes in the
     * package can reach them with an explicit manager.
     */
    static void refreshExperiments(ExperimentManager manager, boolean enrolledTestsUnchanged, SnapshotData state) {
        manager.refreshExperiments(enrolledTestsUnchanged, state);
    }

    static void diffStates(ExperimentManager manager, ExperimentSnapshot oldSnapshot, ExperimentSnapshot currentSnapshot) {
        manager.diffStates(oldSnapshot, currentSnapshot);
    }

    static void notifyEnrolled(ExperimentManager manager, AbVariant entry) {
        manager.notifyEnrolled(entry);
    }

    static void notifyUnenrolled(ExperimentManager manager, AbVariant entry, Apptimize.UnenrollmentReason reason) {
        manager.notifyUnenrolled(entry, reason);
    }

    static void applyUpdate(ExperimentManager manager, SnapshotData state) {
        manager.applyUpdate(state);
    }

    static void adjustPendingCount(ExperimentManager manager, Integer delta) {
        manager.adjustPendingCount(delta);
    }

    static EventRecord createTestKey(ExperimentManager manager, long testId) {
        return manager.createTestKey(testId);
    }
}
