/*
 * Looks up one variable's value for a VariableValueTask and writes it into a shared
 * AtomicReference. The value comes from Apptimize.localValues when local values are in use, and
 * otherwise from Apptimize.settings after the task's options are checked.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class VariableGetTask extends SdkTask {
    final AtomicReference returnValue;
    final VariableValueTask task;
    private static final String[] strings = {"", "", "", ""};

    VariableGetTask(VariableValueTask task, AtomicReference returnValue) {
        super();
        this.task = task;
        this.returnValue = returnValue;
    }

    @Override
    public void run() {
        String tag = Apptimize.TAG;
        if (Apptimize.stateCache != null) {
            // When the state cache's log call returns true, the task stops here and leaves
            // returnValue unchanged.
            if (Apptimize.stateCache.log(ApptimizeOptions.LogLevel.VERBOSE, tag, strings[3])) {
                return;
            }
        }

        if (Apptimize.useLocalValues) {
            // A missing local value is only logged, and returnValue keeps whatever it held before.
            if (Apptimize.localValues.get(task.apptimizeVar) == null) {
                SdkLog.info(tag, strings[0] + task.apptimizeVar.name);
            } else {
                returnValue.set(Apptimize.localValues.get(task.apptimizeVar));
            }
            return;
        }

        if (Apptimize.settings == null) {
            SdkLog.warningForced(tag, strings[2]);
            // Without settings nothing is looked up, and returnValue stays as it was.
            return;
        }
        Apptimize.checkOptions(task.options, ApiMethod.GET_VARIABLE);
        returnValue.set(Apptimize.settings.getVariableValue(task.apptimizeVar));
        TraceLog.log(strings[1] + task.apptimizeVar.name + "" + returnValue.get());
    }
}
