/*
 * Task behind isFeatureFlagOn: after the logging and setup checks it looks the flag up as a
 * Boolean variable in the current settings and writes it into the shared AtomicBoolean. On every
 * early return the result keeps the value the caller gave it.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * isFeatureFlagOn(name): whether the named feature flag is on for the user.
 */
class BooleanRunnable extends SdkTask {
    final IsEnabledTask task;
    final AtomicBoolean result;

    BooleanRunnable(IsEnabledTask task, AtomicBoolean result) {
        this.task = task;
        this.result = result;
    }

    @Override
    public void run() {
        // When stateCache.log returns true, the task stops here without touching the result.
        if (Apptimize.stateCache != null && Apptimize.stateCache.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, "isFeatureFlagOn")) {
            return;
        }
        ApptimizeSettings settings = Apptimize.settings;
        if (settings == null) {
            SdkLog.warningForced(Apptimize.TAG, "isFeatureFlagOn: the SDK is not set up");
            return;
        }
        // Options are checked against IS_FEATURE_FLAG_ON before the lookup.
        Apptimize.checkOptions(task.options, ApiMethod.IS_FEATURE_FLAG_ON);
        // A code block's field has the boolean type but a String value: only a Boolean counts.
        Object value = settings.getVariableValue(new ApptimizeVar<Boolean>(task.name, null, BooleanField.TYPE, Boolean.FALSE, null));
        // A null value also leaves the result unchanged.
        if (value instanceof Boolean) {
            result.set((Boolean) value);
        }
    }
}
