/*
 * Holds the current experiment snapshot and its version, keeps it persisted through a settings
 * store, and announces each change with a checksum of the state. Incoming snapshots pass through
 * applySnapshot, which accepts only versions newer than the last one seen and drops any current
 * experiments whose ids they carry. Per-item edits (removeItem, addValue, setValue) change items
 * in place, bump the state version and dispatch the change through publisher. Work is tied to the
 * sender's thread: save and onSaved check it, and replaceState and restoreFromMap hand off through
 * reporter when called elsewhere. After shutdown, the snapshot and edit methods return without
 * effect.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

public class ConfigManager implements SyncManager {
    static final String TAG = ConfigManager.class.getSimpleName();

    // Messages are kept XOR-masked and unmasked once at class load.
    private static final String[] MESSAGES = unmaskAll(
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "");

    /**
     * Backs load and save; three settings are registered on it in the constructor.
     */
    private final SettingsStore store;
    /**
     * Replaced by a new SnapshotData on each version change, though removeItem, addValue and
     * setValue also mutate the items inside it in place.
     */
    SnapshotData state = new SnapshotData();
    /**
     * Highest version accepted by applySnapshot; starting at -1 lets a first snapshot of version 0
     * through.
     */
    long lastVersion = -1;
    /**
     * Stays null if a reflective method lookup in the constructor fails, since that exception is
     * only logged.
     */
    private CallDispatcher publisher;
    /**
     * Stays null if any reflective method lookup in the constructor fails.
     */
    private RemoteCaller reporter;
    private ActionQueue sdkContext;
    /**
     * Volatile so the flag written in shutdown is seen on other threads; the snapshot and edit
     * methods check it first.
     */
    private volatile boolean stopped = false;

    private static String[] unmaskAll(String... masked) {
        String[] result = new String[masked.length];
        for (int index = 0; index < masked.length; index++) {
            result[index] = unmask(masked[index]);
        }
        return result;
    }

    /**
     * Each character is XORed with a key chosen by its position modulo 5, so the five keys repeat;
     * for example, position 7 gives 7 % 5 = 2 and key 112. The result is interned.
     */
    private static String unmask(String masked) {
        char[] chars = masked.toCharArray();
        for (int position = 0; position < chars.length; position++) {
            int key;
            switch (position % 5) {
                case 0:
                    key = 4;
                    break;
                case 1:
                    key = 24;
                    break;
                case 2:
                    key = 112;
                    break;
                case 3:
                    key = 63;
                    break;
                default:
                    key = 2;
                    break;
            }
            chars[position] = (char) (chars[position] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * The dispatcher and reporter bind message names to methods looked up by name and parameter
     * types, so renaming removeItem, addValue, setValue or restoreFromMap, or changing their
     * parameters, makes the lookup throw. refresh runs last, once the settings are registered.
     */
    public ConfigManager(ConfigSource source, ActionQueue sdkContext) {
        this.sdkContext = sdkContext;
        store = new SettingsStore(this, source, sdkContext);
        store.register(SettingsStore.jsonConverter, new ResultsStateSetting(this, sdkContext));
        store.register(SettingsStore.longConverter, new LastVersionSetting(this));
        store.register(SettingsStore.jsonConverter, new PreviousResultsStateSetting(this, sdkContext));

        try {
            publisher = new DispatcherBuilder(this)
                    .withMethod(MESSAGES[11], ConfigManager.class.getDeclaredMethod("removeItem", long.class))
                    .withMethod(MESSAGES[7], ConfigManager.class.getDeclaredMethod("addValue", String.class, double.class))
                    .withMethod(MESSAGES[9], ConfigManager.class.getDeclaredMethod("setValue", String.class, double.class))
                    .build(sdkContext.getSender());

            reporter = new ReporterBuilder(this)
                    .withMethod(MESSAGES[8], ConfigManager.class.getDeclaredMethod("restoreFromMap", Map.class))
                    .build(sdkContext.getSender());
        } catch (NoSuchMethodException e) {
            // Only logged, so construction continues and refresh still runs; publisher is set only
            // if all three of its lookups succeeded, and reporter only if every lookup did.
            SdkLog.errorForced(TAG, MESSAGES[10], e);
        }

        refresh();
    }

    @Override
    public long getChecksum() {
        // Checksum of the state's JSON unwrapped to a map; on a JSON error it logs, reports and
        // returns 0, so a checksum of 0 can also mean failure.
        try {
            return StreamUtils.checksum(JsonUtils.unwrapMap(state.toJson()));
        } catch (JSONException e) {
            SdkLog.error(TAG, MESSAGES[6], e);
            sdkContext.getConnection().reportError(EventType.JSON_ERROR, e);
            return 0;
        }
    }

    @Override
    public void refresh() {
        store.load();
    }

    @Override
    public void save() {
        // Fails fast when called off the sender's thread, before any save is requested.
        sdkContext.getSender().checkThread();
        store.requestSave();
    }

    @Override
    public void onSaved() {
        sdkContext.getSender().checkThread();
        // Announces the checksum of the state as it is now.
        publisher.dispatch(getChecksum());
    }

    public synchronized void shutdown() {
        // Once set, later calls to applySnapshot, removeItem, addValue and setValue return early.
        stopped = true;

        store.close();
    }
    protected synchronized SnapshotData getState() {
        return state;
    }

    protected synchronized long getLastVersion() {
        return lastVersion;
    }

    protected synchronized void applySnapshot(SnapshotData snapshot) {
        // Checked before the thread check, so a stopped manager ignores calls from any thread.
        if (stopped) {
            return;
        }
        sdkContext.getSender().checkThread();
        // Negative versions are a hard error, older ones are logged and skipped, and equal ones
        // are warned and skipped, so each version is applied at most once.
        if (snapshot.getVersion() < 0) {
            throw new IllegalStateException(MESSAGES[13]);
        }
        if (snapshot.getVersion() < lastVersion) {
            SdkLog.error(TAG, MESSAGES[14]);
            return;
        }
        if (snapshot.getVersion() == lastVersion) {
            SdkLog.warning(TAG, MESSAGES[12]);
            return;
        }
        // Recorded before merging, so the version counts as seen even when no current experiment
        // matches.
        lastVersion = snapshot.getVersion();

        // Drop the experiments whose ids appear in the snapshot, and create an updated snapshot
        Set<Long> experimentIds = new HashSet<>();
        for (ItemEntry experiment : snapshot.getExperiments()) {
            experimentIds.add(experiment.record.getId());
        }
        // Becomes true once any current experiment has an id found in the incoming snapshot.
        boolean appliedAddOrDelete = false;
        List<ItemEntry> newExperiments = new ArrayList<>();
        for (ItemEntry experiment : state.getExperiments()) {
            if (experimentIds.contains(experiment.record.getId())) {
                appliedAddOrDelete = true;
            } else {
                newExperiments.add(experiment);
            }
        }
        // Example: state at version 3 with ids 1, 2, 3 and a snapshot at version 5 carrying id 2
        // leave experiments 1 and 3 at version 4. When state and snapshot share a version, the
        // version rises only if some experiments remain. The by-id map is carried over unchanged.
        if (appliedAddOrDelete) {
            if (state.getVersion() == snapshot.getVersion()) {
                if (!newExperiments.equals(state.getExperiments())) {
                    long newVersion = state.getVersion() + (newExperiments.isEmpty() ? 0 : 1);
                    state = new SnapshotData(state.getExperimentsById(), newExperiments, newVersion);
                }
            } else {
                state = new SnapshotData(state.getExperimentsById(), newExperiments, state.getVersion() + 1);
            }
        }

        // Dispatched even when nothing was dropped.
        publisher.dispatch(getChecksum());
    }

    protected synchronized void removeItem(long experimentId) {
        // Logged before the stopped check, so calls after shutdown still show up here.
        DebugLog.logValueWithStack(MESSAGES[15], experimentId);
        if (stopped) {
            return;
        }
        ItemEntry entry = state.getExperimentsById().get(experimentId);
        DebugLog.logKeyValue(MESSAGES[16], entry);
        // An unknown id causes no version bump and no dispatch.
        if (entry == null) {
            return;
        }
        // The entry is marked in place; it stays in both the map and the list.
        entry.markRemoved();
        bumpVersion();

        publisher.dispatch(MESSAGES[17], getChecksum(), experimentId);
    }

    protected synchronized void addValue(String name, double value) {
        if (stopped) {
            return;
        }
        // Touches every item in the map, but the version is bumped once per call, even when the
        // map is empty.
        for (ItemEntry item : state.getExperimentsById().values()) {
            SdkLog.verboseForced(TAG, MESSAGES[18] + item.record.getName()
                    + MESSAGES[19]);
            item.values.add(name, value);
        }
        bumpVersion();

        publisher.dispatch(MESSAGES[20], getChecksum(), name, value);
    }

    protected synchronized void setValue(String name, double value) {
        if (stopped){
            return;
        }
        // Same pattern as addValue: each item is updated and the version rises once.
        for (ItemEntry item : state.getExperimentsById().values()) {
            SdkLog.verboseForced(TAG, MESSAGES[2] + item.record.getName()
                    + MESSAGES[1]);
            item.values.set(name, value);
        }
        bumpVersion();

        publisher.dispatch(MESSAGES[3], getChecksum(), name, value);
    }

    private synchronized void bumpVersion() {
        // Keeps the same map and list objects; only the version changes.
        state = new SnapshotData(state.getExperimentsById(), state.getExperiments(), state.getVersion() + 1);
    }

    protected synchronized void replaceState(Map<Long, ItemEntry> experimentsById, List<ItemEntry> experiments) {
        // Null arguments fall back to the current map or list, so a caller can replace just one of
        // them.
        if (experimentsById == null) {
            experimentsById = state.getExperimentsById();
        }
        if (experiments == null) {
            experiments = state.getExperiments();
        }
        // Off the sender's thread, the state is serialized with version -1 and handed to
        // restoreFromMap, which forwards it through reporter. Only the experiments survive that
        // round trip, because the on-thread path below assigns the version itself.
        if (!sdkContext.getSender().isOnThread()) {
            try {
                restoreFromMap(JsonUtils.unwrapMap(new SnapshotData(experimentsById, experiments, -1).toJson()));
            } catch (JSONException e) {
                SdkLog.warning(TAG, MESSAGES[0]);
                sdkContext.getConnection().reportError(EventType.JSON_ERROR, e);
            }
        } else {
            // The new version is the current one plus 1, and a save is requested afterwards.
            final long version = state.getVersion() + 1;
            state = new SnapshotData(experimentsById, experiments, version);
            if (sdkContext.getSender().isOnThread()) {
                store.requestSave();
            }
        }
    }

    private synchronized void restoreFromMap(Map<Object, Object> snapshotMap) {
        // On the sender's thread the map is parsed back into a snapshot and passed to
        // replaceState, which then takes its on-thread path; off it, the map goes to reporter.
        if (sdkContext.getSender().isOnThread()) {
            try {
                final SnapshotData snapshot = SnapshotData.fromJson(JsonUtils.toJsonObject(snapshotMap), sdkContext);
                replaceState(snapshot.getExperimentsById(), snapshot.getExperiments());
                return;
            } catch (JSONException e) {
                SdkLog.warning(TAG, MESSAGES[4]);
                sdkContext.getConnection().reportError(EventType.JSON_ERROR, e);
                return;
            }
        }

        reporter.report(MESSAGES[5], snapshotMap);
    }
}
