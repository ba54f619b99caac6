/*
 * Runs the getDouble lookup as an SdkTask and reports through an AtomicReference that the caller
 * supplies; run writes to it only when a value is found.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * getDouble(name, default): the value of a double variable by name.
 */
class DoubleRunnable extends SdkTask {
    final DoubleTask task;
    final AtomicReference<Double> result;

    DoubleRunnable(DoubleTask task, AtomicReference<Double> result) {
        this.task = task;
        this.result = result;
    }

    @Override
    public void run() {
        // When the state cache's log call returns true, the lookup stops here and result is left
        // as it was.
        if (Apptimize.stateCache != null && Apptimize.stateCache.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, "getDouble")) {
            return;
        }
        ApptimizeSettings settings = Apptimize.settings;
        // Before setup no settings exist, so a warning is logged and result stays unchanged.
        if (settings == null) {
            SdkLog.warningForced(Apptimize.TAG, "getDouble: the SDK is not set up");
            return;
        }
        Apptimize.checkOptions(task.options, ApiMethod.GET_DOUBLE);
        Double value = settings.getVariableValue(new ApptimizeVar<Double>(task.varName, null, DoubleField.TYPE, task.defaultValue, null));
        // A null from the lookup leaves result untouched, so the value already held there stands.
        if (value != null) {
            result.set(value);
        }
    }
}
