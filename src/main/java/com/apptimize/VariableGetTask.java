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
        String tag = Apptimize.logTag;
        if (Apptimize.logFilter != null) {
            if (Apptimize.logFilter.shouldSkip(ApptimizeOptions.LogLevel.VERBOSE, tag, strings[3])) {
                return;
            }
        }

        if (Apptimize.useLocalValues) {
            if (Apptimize.localValues.get(outer.val$apptimizeVar) == null) {
                Log2.info(tag, strings[0] + outer.val$apptimizeVar.name);
            } else {
                returnValue.set(Apptimize.localValues.get(outer.val$apptimizeVar));
            }
            return;
        }

        if (Apptimize.variableStore == null) {
            Log2.warningForced(tag, strings[2]);
            return;
        }
        Apptimize.access$1000(outer.val$options, ApiMethod.GET_VARIABLE);
        returnValue.set(Apptimize.variableStore.getValue(outer.val$apptimizeVar));
        DebugLog2.log(strings[1] + outer.val$apptimizeVar.name + "" + returnValue.get());
    }
}
