/*
 * Collects dimension strings in a set once start has been called; track calls made before then are
 * discarded. All access is synchronized on the instance.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the test dimensions ("test name" and "test name:variant name") of the tests the user has
 * first participated in, for a third-party analytics integration to pick up.
 */
public class TrackingHelper {
    private static final String TAG = TrackingHelper.class.getSimpleName();

    private final Set<String> dimensions = new HashSet<String>();
    private boolean started = false;

    public TrackingHelper(ExperimentManager manager) {
    }

    public synchronized void start() {
        started = true;
    }

    public synchronized void track(Set dimensions) {
        if (!started) {
            return;
        }
        for (Object dimension : dimensions) {
            // Dimensions are stored as their toString value; nulls are skipped, and only newly
            // added dimensions are logged.
            if (dimension != null && this.dimensions.add(dimension.toString())) {
                SdkLog.verbose(TAG, "dimension " + dimension);
            }
        }
    }

    public static String createDimension(ApptimizeTestInfo info, boolean withVariant) {
        // For example, test "checkout" with variant "control" gives "checkout:control" with the
        // variant and "checkout" without it.
        return withVariant ? info.getTestName() + ":" + info.getEnrolledVariantName() : info.getTestName();
    }
}
