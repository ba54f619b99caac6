package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class VariableGetTask extends Task2 {
    final AtomicReference returnValue;
    final VariantTask outer;
    private static final String[] strings = {"", "", "", ""};

    VariableGetTask(VariantTask outer, AtomicReference returnValue) {
        super();
        this.outer = outer;
        this.returnValue = returnValue;
    }

    @Override
    public void run() {
        String tag = Apptimize.TAG;
        if (Apptimize.stateCache != null) {
            if (Apptimize.stateCache.log(ApptimizeOptions.LogLevel.VERBOSE, tag, strings[3])) {
                return;
            }
        }

        if (Apptimize.useLocalValues) {
            if (Apptimize.localValues.get(outer.apptimizeVar) == null) {
                SdkLog.info(tag, strings[0] + outer.apptimizeVar.name);
            } else {
                returnValue.set(Apptimize.localValues.get(outer.apptimizeVar));
            }
            return;
        }

        if (Apptimize.settings == null) {
            SdkLog.warningForced(tag, strings[2]);
            return;
        }
        Apptimize.checkOptions(outer.options, ApiMethod.GET_VARIABLE);
        returnValue.set(Apptimize.settings.getVariableValue(outer.apptimizeVar));
        TraceLog.log(strings[1] + outer.apptimizeVar.name + "" + returnValue.get());
    }
}
