/*
 * Resolves one integer variable on the SDK thread and writes it into a shared AtomicInteger that
 * the caller reads afterwards.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * getInteger(name, default): the value of an integer variable by name.
 */
class IntegerRunnable extends SdkTask {
    final IntegerTask task;
    final AtomicInteger result;

    IntegerRunnable(IntegerTask task, AtomicInteger result) {
        this.task = task;
        this.result = result;
    }

    @Override
    public void run() {
        // Both early returns, here and for missing settings, leave the caller's preset value in
        // place.
        if (Apptimize.stateCache != null && Apptimize.stateCache.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, "getInteger")) {
            return;
        }
        ApptimizeSettings settings = Apptimize.settings;
        if (settings == null) {
            SdkLog.warningForced(Apptimize.TAG, "getInteger: the SDK is not set up");
            return;
        }
        Apptimize.checkOptions(task.options, ApiMethod.GET_INTEGER);
        // A throwaway descriptor carries the name, the int type tag and the default into the
        // lookup.
        Integer value = settings.getVariableValue(new ApptimizeVar<Integer>(task.varName, null, IntegerField.TYPE, task.defaultValue, null));
        // A null result leaves the counter untouched, so the caller reads its own preset value.
        if (value != null) {
            result.set(value);
        }
    }
}
