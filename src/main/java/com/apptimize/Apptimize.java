/*
 * Static entry points of the SDK. setup builds every component once and publishes the result
 * through the volatile settings field. Later calls take one of two paths. Some run a task object
 * whose run(fallback) supplies the value returned. Others read settings and, when it is non-null,
 * queue work onto the SDK thread through runOnSdkThread. Calls made before setup log a warning and
 * return without effect, except listeners and the offline choice: these are kept in static fields
 * and handed to the components when setup runs.
 */
package com.apptimize;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The SDK's public entry points: setup, tests, variables and flags, user attributes and
 * ids, event tracking, offline mode and listeners. Each call runs its work through a
 * task (SafeTask) so that a failure inside the SDK never reaches the app.
 */
public final class Apptimize {
    /**
     * getSimpleName gives "Apptimize", the tag used for every log line here.
     */
    static final String TAG = Apptimize.class.getSimpleName();

    /**
     * Also the fallback value of getLibraryVersion.
     */
    static final String LIBRARY_VERSION = "1.0.0";

    /** Told when the user takes part in an experiment's variant. */
    public interface OnExperimentRunListener {
        void onExperimentRun(String experimentName, String variantName, boolean firstRun);
    }

    /** Told when a test runs for the user. */
    public interface OnTestRunListener {
        void onTestRun(ApptimizeTestInfo testInfo, IsFirstTestRun isFirstTestRun);
    }

    /** Told when the user is enrolled in or unenrolled from a test. */
    public interface OnTestEnrollmentChangedListener {
        void onEnrolledInTest(ApptimizeTestInfo testInfo);

        void onUnenrolledInTest(ApptimizeTestInfo testInfo, UnenrollmentReason reason);
    }

    /** Told each time new experiment metadata has been processed. */
    public interface OnExperimentsProcessedListener {
        void onExperimentsProcessed();
    }

    public enum UnenrollmentReason {
        CUSTOMER_USER_ID_CHANGED,
        EXPERIMENT_STOPPED,
        EXPERIMENT_WINNER_SELECTED,
        VARIANT_CHANGED,
        OTHER
    }

    public enum IsFirstTestRun {
        YES,
        NO
    }

    // Opaque guard read by OfflineToggleTask and RolloutManager; stays false.
    static boolean flowFlag = false;

    /** The state cache guard: while it is set and ready, the public calls only log. */
    static volatile StateCache stateCache;
    /** The cache built at setup; it becomes the guard when it turns ready for this device (stateCacheReady()). */
    private static StateCache pendingCache;

    /** The SDK's settings and stores; null until setup. */
    static volatile ApptimizeSettings settings;

    /** Holds the offline state that the SDK's network users consult; null until setup. */
    static volatile NetworkMonitor offlineController;
    /** The offline state asked for before setup. */
    static volatile boolean pendingOffline = false;

    /** When set, variables take their values from localValues instead of the experiments. */
    static volatile boolean useLocalValues = false;
    /**
     * Keyed by variable instance and not synchronized.
     */
    static final Map<ApptimizeVar<?>, Object> localValues = new HashMap<ApptimizeVar<?>, Object>();

    // Listeners set so far; handed to the ExperimentManager at setup.
    private static OnExperimentRunListener experimentRunListener;
    private static OnTestRunListener testRunListener;
    private static OnTestEnrollmentChangedListener enrollmentListener;
    /**
     * Copy-on-write so listeners can be added or removed from any thread. setup copies it into a
     * new list, and changes after setup are forwarded through settings.
     */
    private static final List<OnExperimentsProcessedListener> processedListeners =
            new CopyOnWriteArrayList<OnExperimentsProcessedListener>();

    /**
     * Assigned in start before settings. settings is volatile and written last, so a caller that
     * sees settings non-null also sees this field set. runOnSdkThread relies on that.
     */
    private static ActionQueue sdkContext;
    private static ThreadPoolExecutor pool;

    /**
     * Not instantiable; everything is static.
     */
    private Apptimize() {
    }

    /** The main-process hub whose Messenger ApptimizeService hands to other processes; null until setup. */
    static EventSender getCore() {
        // The field is read once into a local so the null check and the use see the same value.
        ActionQueue context = sdkContext;
        return context == null ? null : context.getSender();
    }

    /** The state cache could not be used (called with the reason). */
    static void stateCacheUnavailable(String reason) {
        SdkLog.warningForced(TAG, reason);
    }

    /** The state cache turned ready for this device: from now on it guards the public calls. */
    static void stateCacheReady() {
        // Before start has run, pendingCache is null and the guard stays null.
        stateCache = pendingCache;
    }

    /** Records a public call made with per-call options. */
    static void checkOptions(ApptimizeOptions options, ApiMethod method) {
        // Only logs, at verbose level, which API received options; the options themselves are not
        // inspected here.
        if (options != null) {
            SdkLog.verbose(TAG, method.name() + " called with options");
        }
    }

    // ---- setup ----

    public static void setup(Context context, String appKey) {
        // Null options become a default ApptimizeOptions inside setup.
        setup(context, appKey, null);
    }

    /**
     * Starts the SDK: builds the SDK context, the stores, the state cache, the experiment
     * manager, the metadata download and the settings, then starts the download.
     */
    public static synchronized void setup(Context context, String appKey, ApptimizeOptions options) {
        // The method is synchronized and settings is assigned only at the end of start. A second
        // setup after success is ignored, while a setup that stopped early or threw leaves
        // settings null and can be called again.
        if (settings != null) {
            SdkLog.warningForced(TAG, "setup: the SDK is already set up");
            return;
        }
        if (context == null || appKey == null) {
            SdkLog.errorForced(TAG, "setup: a context and an app key are needed");
            return;
        }
        try {
            // The application context is passed on because start later casts it to Application to
            // register lifecycle callbacks. Any Throwable from start is logged instead of reaching
            // the app.
            start(context.getApplicationContext(), appKey, options == null ? new ApptimizeOptions() : options);
        } catch (Throwable t) {
            SdkLog.errorForced(TAG, "setup failed", t);
        }
    }

    private static void start(Context app, String appKey, ApptimizeOptions options) {
        // The log level is applied first so the rest of setup logs at the requested level.
        if (options.getLogLevel() != null) {
            SdkLog.setLogLevel(options.getLogLevel());
        }
        // A null context or executor ends setup before any static field is assigned.
        ActionQueue context = new ContextTask().run(null);
        if (context == null) {
            return;
        }
        ThreadPoolExecutor executor = new ExecutorTask().run(null);
        if (executor == null) {
            return;
        }
        // Both are assigned only after both tasks succeeded.
        sdkContext = context;
        pool = executor;
        // Secondary processes reach the main process through ApptimizeService.
        context.getSender().start(app);

        String deviceId = DeviceUtils.fetchDeviceId(app, context);
        ConfigInitializer.setIdentity(appKey, deviceId);

        // Two stores share the pool. The primary one feeds rules, config, attributes and the
        // settings, and the secondary one feeds the checksum tracker.
        ConfigSource primary = new DatabaseProvider(app, DatabaseType.PRIMARY, executor);
        ConfigSource secondary = new DatabaseProvider(app, DatabaseType.SECONDARY, executor);
        ApptimizeSettings.initializeSdk(primary, secondary, app, context);

        // The state cache only checks anything on a first run or in a debug build; it guards the
        // public calls when it is ready for this device then, or later when the server lists it (stateCacheReady()).
        boolean firstRun = DeviceUtils.isFirstRun(app, context);
        boolean debug = DeviceUtils.isDebuggable(app, context);
        StateCache cache = new StateCache(app, context, firstRun, debug);
        pendingCache = cache;
        // The guard is set immediately only on a first run or debug build, when the cache is
        // already ready. Otherwise the cache waits in pendingCache until stateCacheReady promotes
        // it.
        if ((firstRun || debug) && cache.isReady()) {
            stateCache = cache;
        }
        cache.flushPending(context);

        // The offline choice made before setup is applied to the new controller. The same
        // pendingOffline value also goes to the manager and the reporter, and decides whether the
        // first download starts.
        offlineController = new NetworkMonitor();
        offlineController.setOffline(pendingOffline);

        String customerUserId = DeviceUtils.getStoredCustomerUserId(app);
        ExperimentConfig experimentConfig = new ExperimentConfig();
        // Uploads are coordinated with a 30000 ms (30 s) delay.
        SyncCoordinator syncCoordinator = new SyncCoordinator(context.getSender(), UPLOAD_DELAY_MS);
        RuleSource ruleSource = new RuleSource(primary, context);
        // The arguments are positional and must keep the constructor's order. The listener fields
        // are read now, so only listeners set before this point arrive here. Those set later are
        // passed on through settings.
        final ExperimentManager experiments = new ExperimentManager(
                ruleSource,
                new AnalyticsTracker(customerUserId, context),
                new EventLog(EVENT_LOG_CAPACITY),
                new ConfigManager(primary, context),
                AttributeStore.load(primary),
                new NoFeatureFlags(),
                new TagGroups(new SenderDispatcher(context.getSender())),
                new ChecksumTracker(secondary, context),
                experimentRunListener,
                testRunListener,
                enrollmentListener,
                new ArrayList<OnExperimentsProcessedListener>(processedListeners),
                new NoAttributes(),
                options.getServerUrl(),
                ruleSource.getAnonymousId(),
                customerUserId,
                new HashMap<String, Object>(),
                new HashMap<String, Object>(),
                secondary,
                primary,
                new BitmapLoader(app, new ActivityTaskRunner(), executor, offlineController, context),
                syncCoordinator,
                app,
                context,
                experimentConfig,
                pendingOffline,
                false,
                false,
                false);

        // Without a server URL the download gets an empty URL list.
        List<String> urls = options.getServerUrl() == null
                ? new ArrayList<String>()
                : ApiClientManager.metadataUrls(options.getServerUrl(), appKey);
        ApiClientManager download = new ApiClientManager(context, new ApiClient(), urls,
                new MetadataProcessor(experiments, context.getSender()), executor, experimentConfig);
        // Only a cache still waiting on the server gets a DeviceGate in front of the response
        // handling.
        if (cache.isPending()) {
            // The server's answer may list this device (stateCacheReady()); until then the answers are processed as metadata.
            download.responseHandler = new ApiClientManager.DeviceGate(cache);
        }
        // The controller was created earlier so its state could be set, and it receives the
        // coordinator and the download only once both exist.
        offlineController.sync = syncCoordinator;
        offlineController.download = download;
        EventReporter reporter = new ConnectionManager().createReporter(appKey, deviceId, appKey,
                options.getPreviewUrl(), experiments, download, context, pendingOffline);

        // Visual changes: the enrolled variants' changes are applied to the views of started activities.
        VariantChanges visualChanges = new VariantChanges(experiments);
        visualChanges.host.register((Application) app);
        experiments.addExperimentsProcessedListener(visualChanges);
        // Called once directly so the changes run against what is already loaded, instead of
        // waiting for the next metadata processing.
        visualChanges.onExperimentsProcessed();

        // Publishing settings marks the SDK as set up. Because the field is volatile, every static
        // write above becomes visible to threads that read it.
        settings = new ApptimizeSettings(experiments, reporter, context, app, appKey, primary, secondary,
                options, new Properties(), true);
        Dispatcher.start(new SerialExecutor(executor));
        // The debug log (and its heartbeat timer) when switched on; the hang watchdog runs while an activity is started.
        DebugLog.init(context, app, experiments, null);
        // Not stored. The AppStateMonitor registers itself with the Application in its
        // constructor, which keeps it reachable.
        new StackTraceReporter(context, new AppStateMonitor((Application) app));
        // When offline at setup, no download starts here.
        if (!pendingOffline) {
            download.refresh();
        }
    }

    private static final long UPLOAD_DELAY_MS = 30000L;
    /**
     * Capacity of the EventLog given to the manager.
     */
    private static final int EVENT_LOG_CAPACITY = 100;

    /** No app-supplied feature flags. */
    private static final class NoFeatureFlags implements FeatureFlagSource {
        @Override
        public Map<String, Boolean> getFlags() {
            // A fresh empty map on each call, so callers can modify it freely.
            return new HashMap<String, Boolean>();
        }
    }

    /** No attributes computed on demand. */
    private static final class NoAttributes implements DataSource {
        @Override
        public boolean containsKey(String key) {
            return false;
        }

        @Override
        public Object getValue(String key) {
            return null;
        }

        @Override
        public Map<String, Object> getAttributes() {
            // A fresh empty map, as with the flags.
            return new HashMap<String, Object>();
        }
    }

    /** Runs the group store's tasks on the SDK thread. */
    private static final class SenderDispatcher implements RolloutFetcher.TaskDispatcher {
        private final EventSender sender;

        SenderDispatcher(EventSender sender) {
            this.sender = sender;
        }

        @Override
        public void dispatch(SdkTask task) {
            sender.execute(task);
        }
    }

    /** Hands downloaded metadata to the experiment manager, on the SDK thread. */
    private static final class MetadataProcessor implements ApiClientManager.ResponseProcessor {
        private final ExperimentManager experiments;
        private final EventSender sender;

        MetadataProcessor(ExperimentManager experiments, EventSender sender) {
            this.experiments = experiments;
            this.sender = sender;
        }

        @Override
        public void process(final Traceable metadata, String urlsHash, String headerValue, SdkTask onDone) {
            try {
                sender.execute(new SdkTask() {
                    @Override
                    public void run() {
                        experiments.processExperimentsUpdate(metadata);
                    }
                });
            } catch (RuntimeException e) {
                SdkLog.errorForced(TAG, "processing the metadata failed", e);
            } finally {
                onDone.run();
            }
        }
    }

    /** Runs SDK state work on the SDK thread (EventSender's worker), as the state classes require. */
    private static void runOnSdkThread(final Runnable work) {
        // sdkContext must be set. Every caller first checks that settings is non-null, which
        // implies this. The work is queued, so the caller does not wait for it.
        sdkContext.getSender().execute(new SdkTask() {
            @Override
            public void run() {
                work.run();
            }
        });
    }

    // ---- tests ----

    public static void runTest(String testName, ApptimizeTest test) {
        runTest(testName, test, null);
    }

    public static void runTest(String testName, ApptimizeTest test, ApptimizeOptions options) {
        // The task returns the exception to raise, or null. It is thrown here, outside the task,
        // so this is the one public call that can pass an exception to the app.
        RuntimeException failure = new TestFailureTask(test, testName, options).run(null);
        if (failure != null) {
            throw failure;
        }
    }

    public static Map<String, ApptimizeTestInfo> getTestInfo() {
        return getTestInfo(null);
    }

    public static Map<String, ApptimizeTestInfo> getTestInfo(ApptimizeOptions options) {
        // null is the fallback, so callers may receive null instead of a map.
        return new TestInfoMapTask(options).run(null);
    }

    public static Map<String, ApptimizeInstantUpdateOrWinnerInfo> getInstantUpdateOrWinnerInfo() {
        return getInstantUpdateOrWinnerInfo(null);
    }

    public static Map<String, ApptimizeInstantUpdateOrWinnerInfo> getInstantUpdateOrWinnerInfo(ApptimizeOptions options) {
        return new InstantInfoMapTask(options).run(null);
    }

    public static Map<Long, Map<String, Object>> getVariants() {
        return getVariants(null);
    }

    public static Map<Long, Map<String, Object>> getVariants(ApptimizeOptions options) {
        return new VariantMapTask(options).run(null);
    }

    // ---- variables and flags ----

    public static boolean isFeatureFlagOn(String name) {
        return isFeatureFlagOn(name, null);
    }

    public static boolean isFeatureFlagOn(String name, ApptimizeOptions options) {
        // The fallback is Boolean.FALSE, so unboxing the result never meets a null fallback.
        return new IsEnabledTask(name, options).run(Boolean.FALSE);
    }

    public static double getDouble(String name, double defaultValue) {
        return getDouble(name, defaultValue, null);
    }

    public static double getDouble(String name, double defaultValue, ApptimizeOptions options) {
        // The default is both the task's input and its fallback, so a failure returns the caller's
        // default.
        return new DoubleTask(defaultValue, name, options).run(defaultValue);
    }

    public static int getInteger(String name, int defaultValue) {
        return getInteger(name, defaultValue, null);
    }

    public static int getInteger(String name, int defaultValue, ApptimizeOptions options) {
        return new IntegerTask(defaultValue, name, options).run(defaultValue);
    }

    /** The current value of a variable (ApptimizeVar.value()). */
    @SuppressWarnings("unchecked")
    static <T> T getValue(ApptimizeVar<T> var, T defaultValue, ApptimizeOptions options) {
        // The cast is unchecked; the task's result is trusted to have the variable's type.
        return (T) new VariableValueTask(defaultValue, var, options).run(defaultValue);
    }

    /** Registers a variable the app declares (ApptimizeVar's factories); returns the registered instance. */
    @SuppressWarnings("unchecked")
    static <T> ApptimizeVar<T> registerVariable(ApptimizeVar<T> var) {
        // The caller's own var is both the fallback and the substitute for a null result, so a
        // non-null instance is always returned.
        ApptimizeVar<T> registered = (ApptimizeVar<T>) new VarTask(var).run(var);
        return registered == null ? var : registered;
    }

    // ---- user attributes and ids ----

    public static void setUserAttribute(String name, String value) {
        // Each overload boxes its value and shares setAttribute, so every type follows the same
        // checks.
        setAttribute(name, value);
    }

    public static void setUserAttribute(String name, int value) {
        setAttribute(name, value);
    }

    public static void setUserAttribute(String name, long value) {
        setAttribute(name, value);
    }

    public static void setUserAttribute(String name, double value) {
        setAttribute(name, value);
    }

    public static void setUserAttribute(String name, boolean value) {
        setAttribute(name, value);
    }

    public static void removeUserAttribute(String name) {
        // Removal is a set with a null value.
        setAttribute(name, null);
    }

    public static void removeAllUserAttributes() {
        // settings is read once into a local so the lambda captures the instance that passed the
        // null check.
        ApptimizeSettings current = settings;
        if (current == null) {
            SdkLog.warningForced(TAG, "removeAllUserAttributes: the SDK is not set up");
            return;
        }
        try {
            // Only failures while handing the work over are caught here. The clearing itself runs
            // later on the SDK thread.
            runOnSdkThread(() -> current.clearAttributes(AttributeKey.USER));
        } catch (Throwable t) {
            SdkLog.errorForced(TAG, "removeAllUserAttributes failed", t);
        }
    }

    private static void setAttribute(String name, Object value) {
        if (name == null) {
            SdkLog.errorForced(TAG, "setUserAttribute: the attribute name is null");
            return;
        }
        ApptimizeSettings current = settings;
        if (current == null) {
            SdkLog.warningForced(TAG, "setUserAttribute: the SDK is not set up");
            return;
        }
        try {
            // name, value and current are captured by the lambda, which runs later on the SDK
            // thread.
            runOnSdkThread(() -> current.setAttribute(AttributeKey.USER, name, value));
        } catch (Throwable t) {
            SdkLog.errorForced(TAG, "setUserAttribute failed", t);
        }
    }

    public static Object getUserAttribute(String name) {
        if (name == null) {
            SdkLog.errorForced(TAG, "getUserAttribute: the attribute name is null");
            return null;
        }
        // A null name is rejected before the task runs, and a task failure yields null.
        return new ObjectTask(name).run(null);
    }

    public static void setCustomerUserId(String customerUserId) {
        ApptimizeSettings current = settings;
        if (current == null) {
            SdkLog.warningForced(TAG, "setCustomerUserId: the SDK is not set up");
            return;
        }
        try {
            // The id is passed through unchanged, including null.
            runOnSdkThread(() -> current.setUserId(customerUserId));
        } catch (Throwable t) {
            SdkLog.errorForced(TAG, "setCustomerUserId failed", t);
        }
    }

    public static String getCustomerUserId() {
        return new CustomerUserIdTask().run(null);
    }

    public static String getApptimizeAnonUserId() {
        return new AnonUserIdTask().run(null);
    }

    // ---- events ----

    public static void track(String eventName) {
        if (eventName == null) {
            SdkLog.errorForced(TAG, "track: the event name is null");
            return;
        }
        try {
            // TrackTask takes no fallback. Anything it throws is logged here.
            new TrackTask(eventName).run();
        } catch (Throwable t) {
            SdkLog.errorForced(TAG, "track failed", t);
        }
    }

    public static void track(String eventName, double value) {
        if (eventName == null) {
            SdkLog.errorForced(TAG, "track: the event name is null");
            return;
        }
        ApptimizeSettings current = settings;
        if (current == null) {
            SdkLog.warningForced(TAG, "track: the SDK is not set up");
            return;
        }
        try {
            // Unlike the attribute calls, this runs on the caller's thread, not through
            // runOnSdkThread.
            current.trackMetric(eventName, value);
        } catch (Throwable t) {
            SdkLog.errorForced(TAG, "track failed", t);
        }
    }

    // ---- offline mode ----

    public static void setOffline(boolean offline) {
        try {
            // The boolean is wrapped in an OfflineSetting for the task. Failures are logged.
            new OfflineToggleTask(new OfflineSetting(offline)).run();
        } catch (Throwable t) {
            SdkLog.errorForced(TAG, "setOffline failed", t);
        }
    }

    // ---- listeners ----

    public static void setOnExperimentRunListener(OnExperimentRunListener listener) {
        // The field keeps the listener for a later setup. After setup it is also passed to
        // settings through an add call.
        experimentRunListener = listener;
        ApptimizeSettings current = settings;
        if (current != null) {
            current.addExperimentRunListener(listener);
        }
    }

    public static void setOnTestRunListener(OnTestRunListener listener) {
        testRunListener = listener;
        ApptimizeSettings current = settings;
        if (current != null) {
            current.addTestRunListener(listener);
        }
    }

    public static void setOnTestEnrollmentChangedListener(OnTestEnrollmentChangedListener listener) {
        enrollmentListener = listener;
        ApptimizeSettings current = settings;
        if (current != null) {
            current.addEnrollmentListener(listener);
        }
    }

    public static void addOnExperimentsProcessedListener(OnExperimentsProcessedListener listener) {
        // Added to the list that setup copies, and after setup also to the running manager through
        // settings.
        processedListeners.add(listener);
        ApptimizeSettings current = settings;
        if (current != null) {
            current.addProcessedListener(listener);
        }
    }

    public static void removeOnExperimentsProcessedListener(OnExperimentsProcessedListener listener) {
        // Removed from both places, mirroring the add.
        processedListeners.remove(listener);
        ApptimizeSettings current = settings;
        if (current != null) {
            current.removeProcessedListener(listener);
        }
    }

    public static String getLibraryVersion() {
        // The constant is the fallback if the task fails.
        return new VersionTask().run(LIBRARY_VERSION);
    }
}
