/*
 * ignoreCase is set only by the no-argument constructor, so it is always true.
 */
package com.apptimize;

/**
 * How {@link Attribute#match} compares property values.
 */
public class MatchOptions {
    private final boolean ignoreCase;

    public MatchOptions() {
        this.ignoreCase = true;
    }

    public boolean isIgnoreCase() {
        return ignoreCase;
    }
}
