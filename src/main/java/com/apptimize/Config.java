/*
 * Enumerates the record kinds that tag analytics builders and events. It also hosts process-wide
 * executors as static fields, created when the enum class is first loaded.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The kind of an analytics record: each builder and event is tagged with one.
 * Also holds the shared executors that the SDK's background work runs on.
 */
public enum Config {
    NONE,
    EMPTY,
    COUNT,
    IDS,
    RECORD_LIST,
    LABEL,
    VARIANT,
    ATTRIBUTE_LIST,
    NAME,
    VALUE,
    TIMING,
    TIMES,
    PARTICIPATION;

    /** Opaque toggle flipped by EventReporter in debug mode. */
    static boolean debugFlag = false;

    /** Runs network requests. */
    static final ExecutorService executor = Executors.newCachedThreadPool();

    /** Backs the serial task executors. */
    static final ExecutorService sharedExecutor = Executors.newCachedThreadPool();

    /** Runs one-off background jobs. */
    static final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

    /** Backs the serial task queues of the visual-change code. */
    static final ExecutorService visualChangeExecutor = Executors.newSingleThreadExecutor();
}
