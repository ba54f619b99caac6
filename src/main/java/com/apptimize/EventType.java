/*
 * Lists event kinds in two groups: categories of tracked events, of which only the first five
 * carry a metric-name prefix, and SDK diagnostic codes, which carry none. getKey returns the
 * constant's name, so renaming a constant changes the key that messages carry.
 */
package com.apptimize;

/**
 * Kinds of events: the analytics categories of tracked events (which carry the prefix their
 * metric names start with) and the codes of the SDK's own diagnostic reports (no prefix).
 */
public enum EventType {
    CUSTOM("c"),
    LIFECYCLE("l"),
    SYSTEM("s"),
    INTERACTION("i"),
    NAVIGATION("n"),

    // Further categories of tracked events; the SDK parameters' key list switches them on.
    FIRST_EXPERIMENT(null),
    SECOND_EXPERIMENT(null),
    THIRD_EXPERIMENT(null),
    FOURTH_EXPERIMENT_PRIMARY(null),
    FOURTH_EXPERIMENT_SECONDARY(null),
    FIFTH_EXPERIMENT(null),
    SIXTH_EXPERIMENT(null),
    SEVENTH_EXPERIMENT_FIRST(null),
    SEVENTH_EXPERIMENT_SECOND(null),
    SEVENTH_EXPERIMENT_THIRD(null),

    JSON_ERROR(null),
    INVALID_VARIABLE(null),
    SETTINGS_SAVE_FAILED(null),
    CHECKSUM_MISMATCH(null),
    NAME_UPDATE(null),
    CERTIFICATE(null),
    CACHED_CONFIG(null),
    STATE_CACHE_STATUS(null),
    MAIN_THREAD_BLOCKED(null);

    /**
     * Null for every constant after NAVIGATION, including the experiment categories.
     */
    private final String v3Prefix;

    EventType(String v3Prefix) {
        this.v3Prefix = v3Prefix;
    }

    /** Prefix of the metric names of this kind of tracked event; null for diagnostic codes. */
    public String getV3Prefix() {
        return v3Prefix;
    }

    /** Name of this kind of event in the messages that carry it. */
    public String getKey() {
        return name();
    }
}
