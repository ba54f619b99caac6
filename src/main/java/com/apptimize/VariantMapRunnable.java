/*
 * Fills the result holder with the settings' enrolled-test details, keyed by test id, once the
 * guard checks pass.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * getVariants(): the enrolled variants' details, by test id.
 */
class VariantMapRunnable extends SdkTask {
    final VariantMapTask task;
    final AtomicReference<Map<Long, Map<String, Object>>> result;

    VariantMapRunnable(VariantMapTask task, AtomicReference<Map<Long, Map<String, Object>>> result) {
        this.task = task;
        this.result = result;
    }

    @Override
    public void run() {
        // When a state cache exists and its log call returns true, the task stops here and the
        // holder keeps whatever the caller put in it.
        if (Apptimize.stateCache != null && Apptimize.stateCache.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, "getVariants")) {
            return;
        }
        ApptimizeSettings settings = Apptimize.settings;
        if (settings == null) {
            SdkLog.warningForced(Apptimize.TAG, "getVariants: the SDK is not set up");
            return;
        }
        Apptimize.checkOptions(task.options, ApiMethod.GET_VARIANTS);
        result.set(settings.getEnrolledTestDetails());
    }
}
