/*
 * Stores a variable for a VarTask in a caller-supplied AtomicReference. If Apptimize.stateCache
 * exists and its verbose log call returns true, the task's own variable is stored unchanged.
 * Otherwise the variable is registered with VarRegistry and the registered result is stored. In
 * that case, when settings and an event manager exist, sendVariables is called before the store.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class ReturnValueTask extends SdkTask {
    final VarTask task;
    final AtomicReference returnValue;

    ReturnValueTask(VarTask task, AtomicReference returnValue) {
        this.task = task;
        this.returnValue = returnValue;
    }

    @Override
    public void run() {
        if (Apptimize.stateCache == null || !Apptimize.stateCache.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, message)) {
            final ApptimizeVar var = VarRegistry.register(task.apptimizeVar);
            if (Apptimize.settings != null) {
                final EventReporter reporter;
                if ((reporter = Apptimize.settings.getEventManager()) != null) {
                    reporter.sendVariables();
                }
            }
            returnValue.set(var);
        } else
            returnValue.set(task.apptimizeVar);
    }

    private static final String message = decode("");

    // Decodes an obfuscated string constant.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 29;
                    break;
                case 1:
                    mask = 56;
                    break;
                case 2:
                    mask = 29;
                    break;
                case 3:
                    mask = 118;
                    break;
                default:
                    mask = 17;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
