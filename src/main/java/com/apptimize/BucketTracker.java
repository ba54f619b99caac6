/*
 * Holds one constant and cannot be instantiated.
 */
package com.apptimize;

/**
 * Sizes of the hit/miss statistics kept per {@link Bucket}.
 */
final class BucketTracker {
    /** Number of time slots in a bucket. */
    static final int slotCount = 10;

    private BucketTracker() {
    }
}
