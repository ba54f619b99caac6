/*
 * The shared state (rule set, snapshot, forced variants and customer user id) is guarded by the
 * engine's monitor, and listener, callback and manager calls are made after that lock is released.
 * process chains the metadata through the interceptors, stores the merged RuleSet and asks the
 * manager to refresh. enroll records or clears a forced variant, can adopt and persist new
 * metadata, then evaluates. evaluate builds a fresh ExperimentSnapshot and results records under
 * the lock, then reports both. reset clears everything and reports the lost snapshot.
 */
package com.apptimize;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Decides which variant of each test the user is in and what the variables and overrides are.
 *
 * New metadata (process) first goes through the interceptors, is then kept in the RuleSource and
 * evaluated. An evaluation checks each test's targeting filters against the ConfigSnapshot and
 * picks a variant: the one forced by name, else the one among the given active test ids, else one
 * by a stable hash of the user id (the customer user id, else the installation's anonymous id) and
 * the test id, shared out by the variants' weights. Instant updates and winners whose filters hold,
 * and the metadata's override values, become overrides; a test that such a winner holds is skipped.
 * The results (ExperimentSnapshot and the results records) go to the listener.
 */
public class EnrollmentEngine {

    private final RuleSource ruleSource;
    private final List<Interceptor> interceptors;
    private final ExperimentManager manager;
    private String customerUserId;
    /** The customer user id that the current snapshot was computed for. */
    private String snapshotUserId;

    private EngineListener listener;
    private RuleSet ruleSet;
    private ExperimentSnapshot snapshot;
    /** Forced variant name by test name. */
    private final Map<String, String> forcedVariants = new HashMap<String, String>();

    public EnrollmentEngine(RuleSource ruleSource, ConfigSource checkpointStore, ConfigSource configStore,
                            List<Interceptor> interceptors, ExperimentManager manager, ExperimentConfig experimentConfig,
                            FeatureFlagSource featureFlags, String appKey, String customerUserId, String recorderUrl,
                            ActionQueue context, Map<String, Set<String>> groups) {
        this.ruleSource = ruleSource;
        // Null interceptors are dropped, and the list is copied, so later changes to the caller's
        // list do not reach the chain.
        this.interceptors = new ArrayList<Interceptor>();
        for (Interceptor interceptor : interceptors) {
            if (interceptor != null) {
                this.interceptors.add(interceptor);
            }
        }
        this.manager = manager;
        this.customerUserId = customerUserId;
        // The engine starts from the rule set the source already holds; snapshot stays null until
        // the first evaluation.
        this.ruleSet = ruleSource.getRuleSet();
    }

    public synchronized void setListener(EngineListener listener) {
        this.listener = listener;
    }

    public synchronized void setCustomerUserId(String customerUserId) {
        this.customerUserId = customerUserId;
    }

    public synchronized RuleSet getRuleSet() {
        return ruleSet;
    }

    public synchronized ExperimentSnapshot getSnapshot() {
        return snapshot;
    }

    /** Ids of the variants the user is enrolled in. */
    public synchronized Set<Long> getActiveTestIds() {
        // A copy, empty before the first evaluation, so callers may change it freely.
        return snapshot == null ? new HashSet<Long>() : new HashSet<Long>(snapshot.getIds());
    }

    /** Takes new metadata: runs the interceptors, keeps it and re-evaluates. */
    public void process(final Traceable traceable) {
        // The store-and-refresh step runs only when the last interceptor passes control on; if an
        // interceptor never runs its callback, this metadata is not kept.
        runInterceptors(traceable, 0, new SdkTask() {
            @Override
            public void run() {
                synchronized (EnrollmentEngine.this) {
                    // The first metadata starts a RuleSet with an empty id set and the event's
                    // sequence; later metadata replaces the event through withEvent, and the
                    // result goes to the source each time.
                    ruleSet = ruleSet == null
                            ? new RuleSet(traceable, new HashSet<Long>(), (long) traceable.getSequence(), null, null)
                            : ruleSet.withEvent(traceable);
                    ruleSource.setRuleSet(ruleSet);
                }
                // The manager is asked to refresh after the lock is released.
                manager.refreshState();
            }
        });
    }

    private void runInterceptors(final Event event, final int index, final SdkTask done) {
        // Each interceptor gets a continuation for index + 1; with two interceptors, done runs
        // once the second one calls its continuation.
        if (index >= interceptors.size()) {
            done.run();
            return;
        }
        interceptors.get(index).execute(event, new SdkTask() {
            @Override
            public void run() {
                runInterceptors(event, index + 1, done);
            }
        });
    }

    /** Forgets the metadata, the enrolment and the forced variants. */
    public void reset() {
        ExperimentSnapshot old;
        synchronized (this) {
            old = snapshot;
            ruleSet = null;
            snapshot = null;
            forcedVariants.clear();
            ruleSource.setRuleSet(null);
        }
        // The listener hears of the dropped snapshot outside the lock, and only when there was
        // one.
        if (listener != null && old != null) {
            listener.onSnapshotChanged(old, null);
        }
    }

    /** Saves the current state now. */
    public void flush() {
        ruleSource.save();
    }

    /** Forces the named variant of the named test (or clears the force when variant is null), then evaluates. */
    public void enroll(Traceable traceable, String name, String variant, boolean persist, SnapshotData state,
                       Set<Long> activeTestIds, boolean forceSync, ConfigSnapshot context, SdkTask callback) {
        synchronized (this) {
            if (variant == null) {
                // A null variant removes the force, so the test goes back to the normal choice.
                forcedVariants.remove(name);
            } else {
                forcedVariants.put(name, variant);
            }
            // New metadata is adopted only when it is a different object from the current event,
            // and it goes to the source only when persist is set; otherwise the change lives in
            // memory only.
            if (traceable != null && (ruleSet == null || ruleSet.getEvent() != traceable)) {
                ruleSet = ruleSet == null
                        ? new RuleSet(traceable, new HashSet<Long>(), (long) traceable.getSequence(), null, null)
                        : ruleSet.withEvent(traceable);
                if (persist) {
                    ruleSource.setRuleSet(ruleSet);
                }
            }
        }
        // Evaluation runs after the lock is released and takes the lock again itself.
        evaluate(state, activeTestIds, forceSync, context, callback);
    }

    public void enrollWithTask(Traceable traceable, String name, String variant, SnapshotData state,
                               Set<Long> activeTestIds, boolean forceSync, ConfigSnapshot context, SdkTask callback) {
        // This path never persists adopted metadata.
        enroll(traceable, name, variant, false, state, activeTestIds, forceSync, context, callback);
    }

    /** Computes the enrolment on the current metadata and hands the results to the listener. */
    public void evaluate(SnapshotData state, Set<Long> activeTestIds, boolean forceSync, ConfigSnapshot context,
                         SdkTask callback) {
        ExperimentSnapshot oldSnapshot;
        ExperimentSnapshot newSnapshot;
        SnapshotData results;
        boolean unchanged;
        boolean userChanged;
        synchronized (this) {
            // Without Traceable metadata nothing is computed and the listener is not called, but
            // the callback still runs.
            if (ruleSet == null || !(ruleSet.getEvent() instanceof Traceable)) {
                if (callback != null) {
                    callback.run();
                }
                return;
            }
            Traceable traceable = (Traceable) ruleSet.getEvent();
            Map<String, ValueField> variables = new HashMap<String, ValueField>();
            Map<String, ValueField> overrides = new HashMap<String, ValueField>();
            Map<String, Long> testIdsByName = new HashMap<String, Long>();
            Set<Long> ids = new HashSet<Long>();
            Set<String> keys = new HashSet<String>();
            List<JsonConverter> entries = new ArrayList<JsonConverter>();

            // A test whose key a winner holds is not enrolled: the winner's values are served.
            Set<String> winnerKeys = new HashSet<String>();
            for (GroupNode group : traceable.getGroups()) {
                // A winner counts only if it carries fields and all of its filters hold.
                if (group.isWinner() && group.getFields() != null && allHold(traceable.getFilters(group), context)) {
                    winnerKeys.add(group.getKey());
                }
            }

            for (List<AbVariant> variants : traceable.getVariantsByExperiment().values()) {
                // Tests held by a winner are skipped before any choice is made, so even a forced
                // variant of such a test is not enrolled.
                AbVariant chosen = winnerKeys.contains(variants.get(0).getExperimentKey())
                        ? null : choose(variants, activeTestIds, context);
                if (chosen == null) {
                    continue;
                }
                ids.add(chosen.getId());
                keys.add(chosen.getExperimentKey());
                // When two enrolled tests set the same variable key, the one handled later wins,
                // both for the value and for testIdsByName.
                for (Field field : chosen.getFields()) {
                    if (field instanceof ValueField) {
                        variables.put(((ValueField) field).getKey(), (ValueField) field);
                        testIdsByName.put(((ValueField) field).getKey(), chosen.getId());
                    } else if (field instanceof ListItemField) {
                        entries.add(((ListItemField) field).getKey());
                    }
                }
            }

            // Every group with fields whose filters hold adds overrides, winners included; a later
            // group replaces an earlier one on the same key.
            for (GroupNode group : traceable.getGroups()) {
                if (group.getFields() == null || !allHold(traceable.getFilters(group), context)) {
                    continue;
                }
                for (Field field : group.getFields()) {
                    if (field instanceof ValueField) {
                        overrides.put(((ValueField) field).getKey(), (ValueField) field);
                    } else if (field instanceof ListItemField) {
                        entries.add(((ListItemField) field).getKey());
                    }
                }
            }

            // Metadata override values are taken only for keys that no group set. Example: groups
            // set "color" and the rule list has "color" and "size", so only "size" is asked of
            // filterByKeys.
            Set<String> valueKeys = new HashSet<String>();
            if (ruleSet.getContent() instanceof RuleList) {
                for (RuleEntry entry : ((RuleList) ruleSet.getContent()).getEntries()) {
                    if (!overrides.containsKey(entry.getKey())) {
                        valueKeys.add(entry.getKey());
                    }
                }
            }
            overrides.putAll(ConfigItemFactory.filterByKeys(ruleSet, valueKeys));

            oldSnapshot = snapshot;
            // Unchanged means the same enrolled id set as the last snapshot; the first evaluation
            // is never unchanged.
            Set<Long> oldIds = oldSnapshot == null ? new HashSet<Long>() : oldSnapshot.getIds();
            unchanged = oldSnapshot != null && oldIds.equals(ids);
            // After a new customer user id, ExperimentManager.setCustomerUserId announces the change itself.
            userChanged = oldSnapshot != null && !ConfigInitializer.equal(snapshotUserId, customerUserId);
            // The user id is recorded on every evaluation, so only the first evaluation after a
            // user id change skips the snapshot-change report.
            snapshotUserId = customerUserId;
            newSnapshot = new ExperimentSnapshot(ruleSet, variables, overrides, testIdsByName, ids, keys, entries);
            snapshot = newSnapshot;
            // Results are built from the caller's state; when the id set is unchanged, the version
            // number stays the same.
            results = buildResults(state, traceable, ids, unchanged);
        }

        // Listener calls happen outside the lock: results first, then the snapshot change.
        if (listener != null) {
            listener.onResults(unchanged, results);
            if (!userChanged) {
                listener.onSnapshotChanged(oldSnapshot, newSnapshot);
            }
        }
        if (callback != null) {
            callback.run();
        }
    }

    private AbVariant choose(List<AbVariant> variants, Set<Long> activeTestIds, ConfigSnapshot context) {
        if (variants.isEmpty()) {
            return null;
        }
        AbVariant first = variants.get(0);
        // A forced name that matches no variant falls through to the next rules.
        String forced = forcedVariants.get(first.getExperimentName());
        if (forced != null) {
            for (AbVariant variant : variants) {
                if (forced.equals(variant.getVariantName())) {
                    return variant;
                }
            }
        }
        // Forced and already-active variants are returned before the targeting filters are
        // checked, so they stay enrolled even when the filters fail.
        if (activeTestIds != null) {
            for (AbVariant variant : variants) {
                if (activeTestIds.contains(variant.getId())) {
                    return variant;
                }
            }
        }
        // The first variant's filters decide for the whole test.
        if (!allHold(first.getFilters(), context)) {
            return null;
        }
        int total = 0;
        for (AbVariant variant : variants) {
            total += variant.getWeight();
        }
        // A test whose weights sum to zero or less enrols no one.
        if (total <= 0) {
            return null;
        }
        // Example: weights 30 and 70 give a total of 100; a bucket of 45 minus 30 leaves 15, and
        // minus 70 goes negative, so the second variant is chosen; buckets 0 to 29 pick the first.
        long bucket = bucket(userId() + ":" + first.getExperimentId()) % total;
        for (AbVariant variant : variants) {
            bucket -= variant.getWeight();
            if (bucket < 0) {
                return variant;
            }
        }
        return null;
    }

    private String userId() {
        // Without a customer user id, the anonymous id feeds the hash, so setting a customer user
        // id can move the user to other variants.
        return customerUserId != null ? customerUserId : ruleSource.getAnonymousId();
    }

    private static boolean allHold(List<Feature> filters, ConfigSnapshot context) {
        for (Feature filter : filters) {
            // A filter that cannot decide (null) counts as failing; an empty filter list holds.
            Boolean result = filter.evaluate(context);
            if (result == null || !result) {
                return false;
            }
        }
        return true;
    }

    /** A stable non-negative number from the text (first bytes of its SHA-256 digest). */
    private static long bucket(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            long value = 0;
            // Seven bytes make a 56-bit value, which always fits in a long as a non-negative
            // number.
            for (int i = 0; i < 7; i++) {
                value = (value << 8) | (digest[i] & 0xFF);
            }
            return value;
        } catch (NoSuchAlgorithmException e) {
            // The fallback masks the string hash to 31 bits, so it is non-negative too.
            return text.hashCode() & 0x7fffffffL;
        }
    }

    /**
     * Results records: one per enrolled variant (kept from the current state when present); the
     * records of variants left since go to the list waiting for upload.
     */
    private static SnapshotData buildResults(SnapshotData state, Traceable traceable, Set<Long> ids, boolean unchanged) {
        Map<Long, ItemEntry> byId = new HashMap<Long, ItemEntry>();
        // The upload list starts as the state's current list; records of variants the user has
        // left are appended below.
        List<ItemEntry> finished = new ArrayList<ItemEntry>(state.getExperiments());
        for (Long id : ids) {
            ItemEntry entry = state.getExperimentsById().get(id);
            // A variant with no record yet gets a new one, built from its metadata as a test
            // group.
            if (entry == null) {
                AbVariant variant = traceable.findVariant(id);
                entry = new ItemEntry(new GroupNode(ItemLists.EMPTY, ConfigSettings.DEFAULT, id, variant.getStartDate(),
                        variant.getExperimentKey(), null, variant.getExperimentName(), variant.getFields(), null,
                        GroupNode.TYPE_TEST, 1), null);
            }
            byId.put(id, entry);
        }
        for (Map.Entry<Long, ItemEntry> entry : state.getExperimentsById().entrySet()) {
            if (!ids.contains(entry.getKey())) {
                finished.add(entry.getValue());
            }
        }
        // The version goes up by one for any change of enrolment (for example 4 becomes 5) and
        // stays the same when the id set is unchanged.
        return new SnapshotData(byId, finished, state.getVersion() + (unchanged ? 0 : 1));
    }
}
