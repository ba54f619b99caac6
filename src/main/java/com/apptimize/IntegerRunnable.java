package com.apptimize;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * getInteger(name, default): the value of an integer variable by name.
 */
class IntegerRunnable extends SdkTask {
    final IntegerTask outer;
    final AtomicInteger result;

    IntegerRunnable(IntegerTask outer, AtomicInteger result) {
        this.outer = outer;
        this.result = result;
    }

    @Override
    public void run() {
        if (Apptimize.stateCache != null && Apptimize.stateCache.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, "getInteger")) {
            return;
        }
        ApptimizeSettings settings = Apptimize.settings;
        if (settings == null) {
            SdkLog.warningForced(Apptimize.TAG, "getInteger: the SDK is not set up");
            return;
        }
        Apptimize.checkOptions(outer.options, ApiMethod.GET_INTEGER);
        Integer value = settings.getVariableValue(new ApptimizeVar<Integer>(outer.varName, null, IntegerField.TYPE, outer.defaultValue, null));
        if (value != null) {
            result.set(value);
        }
    }
}
