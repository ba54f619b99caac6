/*
 * Holds one fixed enrollment state and compares two such states. The state is a RuleSet, variant
 * and override fields per key, test IDs per key, a set of IDs, a key set and a converter list. The
 * constructor copies every collection into an unmodifiable wrapper, so later changes to the
 * caller's collections do not reach the snapshot. notifyChanges turns each snapshot's IDs into
 * AbVariant objects through getEntriesFor, which searches the Traceable from getConfig. It uses
 * getActiveKeys and the new config's variant list to issue every unenroll call first, then the
 * enroll calls.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExperimentSnapshot {
    public final static String TAG = ExperimentSnapshot.class.getSimpleName();

    /**
     * Decoded once at class load: index 0 goes to the item log in the constructor, and index 1 to
     * the stack-trace log in getEntries.
     */
    private static final String[] STRINGS = { decode(""), decode("") };

    private final RuleSet source;
    private final Map<String, ValueField> variantsByKey;
    private final Map<String, ValueField> overridesByKey;
    private final Map<String, Long> testIdsByKey;
    /**
     * notifyChanges treats these as the active experiment IDs and resolves them to variants
     * through the config.
     */
    private final Set<Long> ids;
    private final Set<String> keys;
    private final List<JsonConverter> entries;

    // XORs each character with a repeating five-value key
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 117;
                    break;
                case 1:
                    key = 88;
                    break;
                case 2:
                    key = 42;
                    break;
                case 3:
                    key = 55;
                    break;
                default:
                    key = 23;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    public ExperimentSnapshot(final RuleSet source,
                              final Map<String, ValueField> variantsByKey,
                              final Map<String, ValueField> overridesByKey,
                              final Map<String, Long> testIdsByKey,
                              final Set<Long> ids,
                              final Set<String> keys,
                              final List<JsonConverter> entries) {
        this.source = source;
        this.variantsByKey = Collections.unmodifiableMap(new HashMap<>(variantsByKey));
        this.overridesByKey = Collections.unmodifiableMap(new HashMap<>(overridesByKey));
        this.testIdsByKey = Collections.unmodifiableMap(new HashMap<>(testIdsByKey));
        this.ids = Collections.unmodifiableSet(new HashSet<>(ids));
        this.keys = Collections.unmodifiableSet(new HashSet<>(keys));
        this.entries = Collections.unmodifiableList(new ArrayList<>(entries));

        DebugLog.logItems(STRINGS[0], this.entries);

        // source is the one argument stored without a copy, and it is rejected here only after the
        // entries have been logged.
        if (
                source == null
                        || variantsByKey == null
                        || overridesByKey == null
                        || testIdsByKey == null
                        || ids == null
                        || keys == null
                ) {
            throw new NullPointerException();
        }
    }

    public List<JsonConverter> getEntries() {
        // Each call logs a stack trace before it returns the shared unmodifiable list.
        DebugLog.logStackTrace(STRINGS[1]);
        return entries;
    }

    public RuleSet getSource() {
        return source;
    }

    public Map<String, ValueField> getVariantsByKey() {
        return variantsByKey;
    }

    public Map<String, ValueField> getOverridesByKey() {
        return overridesByKey;
    }

    public Set<String> getKeys() {
        return keys;
    }

    public Map<String, Long> getTestIdsByKey() {
        return testIdsByKey;
    }

    public Set<Long> getIds() {
        return ids;
    }

    /**
     * Returns at once without a listener. Either snapshot may be null. With no before snapshot
     * there is nothing to unenroll, so every current variant is enrolled. With no after snapshot
     * the winner keys and the live variant IDs are both empty, so every previous variant is
     * unenrolled as EXPERIMENT_STOPPED.
     */
    public static void notifyChanges(final ExperimentSnapshot beforeSnapshot, final ExperimentSnapshot afterSnapshot, final EnrollmentChangeListener listener) {
        if (listener == null) return;
        
        final Set<Long> previousActiveExperimentIds = new HashSet<>();
        if (beforeSnapshot != null) previousActiveExperimentIds.addAll(beforeSnapshot.getIds());

        final Set<Long> currentActiveExperimentIds = new HashSet<>();
        // IDs of all variants in the new snapshot's config
        final Set<Long> liveTraceVariantIds = new HashSet<>();
        if (afterSnapshot != null) {
            currentActiveExperimentIds.addAll(afterSnapshot.getIds());
            Traceable config = afterSnapshot.getConfig();
            if (config != null) {
                for (AbVariant variant : config.getVariants()) {
                    liveTraceVariantIds.add(variant.getId());
                }
            }
        }

        // IDs that the snapshot's own config cannot resolve are dropped quietly by getEntriesFor.
        final List<AbVariant> previousVariants = beforeSnapshot != null ? beforeSnapshot.getEntriesFor(previousActiveExperimentIds) : new ArrayList<AbVariant>();
        // These are the keys of groups holding an override field of the new snapshot.
        final Set<String> keysOfExperimentsWithWinners = afterSnapshot != null ? afterSnapshot.getActiveKeys() : new HashSet<String>();
        final List<AbVariant> currentVariants = afterSnapshot != null ? afterSnapshot.getEntriesFor(currentActiveExperimentIds) : new ArrayList<AbVariant>();

        final HashSet<Long> experimentsStopped = new HashSet<>(previousActiveExperimentIds);
        experimentsStopped.removeAll(currentActiveExperimentIds);
        
        final Set<Long> currentVariantIds = new HashSet<>();
        for (AbVariant variant : currentVariants) {
            currentVariantIds.add(variant.getId());
        }

        final Set<Long> unenrolledVariantIds = new HashSet<>();
        final Set<Long> previousVariantIds = new HashSet<>();
        // The branches are tested in order, so a winner key wins over absence from the new config.
        // For example, a previous variant whose experiment key has a winner gets
        // EXPERIMENT_WINNER_SELECTED even when the new config no longer lists it.
        for (AbVariant previousVariant : previousVariants) {
            previousVariantIds.add(previousVariant.getId());

            if (keysOfExperimentsWithWinners.contains(previousVariant.getExperimentKey())) {
                // The experiment has a winner
                listener.unenroll(previousVariant, Apptimize.UnenrollmentReason.EXPERIMENT_WINNER_SELECTED);
            } else if (!liveTraceVariantIds.contains(previousVariant.getId())) {
                // The variant is no longer in the new config
                listener.unenroll(previousVariant, Apptimize.UnenrollmentReason.EXPERIMENT_STOPPED);
            } else if (currentVariantIds.contains(previousVariant.getId())) {
                // Still enrolled unless its experiment is no longer active
                if (!currentActiveExperimentIds.contains(previousVariant.getId())) {
                    // This is the only branch that records the ID, which is what makes the loop
                    // below enroll the same variant again.
                    listener.unenroll(previousVariant, Apptimize.UnenrollmentReason.VARIANT_CHANGED);
                    unenrolledVariantIds.add(previousVariant.getId());
                }
            } else {
                // Reached when the new config still lists the variant but the new snapshot does
                // not resolve it among its active IDs.
                listener.unenroll(previousVariant, Apptimize.UnenrollmentReason.OTHER);
            }
        }
        final Set<Long> previousVariantIdsSeen = new HashSet<>();
        for (AbVariant previousVariant : previousVariants) {
            previousVariantIdsSeen.add(previousVariant.getId());
        }
        // A current variant is enrolled when it was absent before, or when it was unenrolled with
        // VARIANT_CHANGED above. A variant unenrolled because of a winner and still present now is
        // not enrolled again.
        for (AbVariant currentVariant : currentVariants) {
            // Notify for variants that are new or were unenrolled above
            if (!previousVariantIdsSeen.contains(currentVariant.getId())
                    || unenrolledVariantIds.contains(currentVariant.getId())) {
                listener.enroll(currentVariant);
            }
        }
    }

    /**
     * Returns null unless the source's event is a Traceable. getEntriesFor and getActiveKeys then
     * return empty results, and notifyChanges skips the live variant list.
     */
    public Traceable getConfig() {
        RuleSet rules = getSource();
        if (rules == null) return null;

        Event rulesEvent = rules.getEvent();
        if (!(rulesEvent instanceof Traceable)) return null;

        return (Traceable)rulesEvent;
    }

    /**
     * The result follows the given set's iteration order, which a HashSet leaves unspecified. A
     * null set or a missing config gives an empty list that the caller may modify.
     */
    public List<AbVariant> getEntriesFor(final Set<Long> ids) {
        final List<AbVariant> result = new ArrayList<>();

        if (ids == null) return result;

        final Traceable config = getConfig();
        if (config == null) return result;

        for (Long id : ids) {
            final AbVariant v = config.findVariant(id);
            if (v != null) {
                result.add(v);
            }
        }

        return result;
    }

    /**
     * Adds each group's key once when any of its fields equals an override value, compared by
     * Collection.contains. For example, group A with fields f1 and f2, where f2 is an override, is
     * added, and the break skips checking its later fields. Groups with a null field list are
     * skipped.
     */
    public Set<String> getActiveKeys() {
        final Set<String> result = new HashSet<>();

        final Traceable config = getConfig();
        if (config == null) return result;

        Collection<ValueField> overrideFields = getOverridesByKey().values();

        for (GroupNode group : config.getGroups()) {
            if (group.getFields() == null) continue;
            for (Field field : group.getFields()) {
                if (overrideFields.contains(field)) {
                    result.add(group.getKey());
                    break;
                }
            }
        }

        return result;
    }
}
