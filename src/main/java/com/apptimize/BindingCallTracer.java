/*
 * Static helper: trace logs one binding call with its stack through DebugLog.logDataWithStack,
 * under a fixed key, with the binding's name and the method called.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * Debug trace of app code calling a watched property setter.
 */
final class BindingCallTracer {
    private static final String KEY = "bindingCall";

    private BindingCallTracer() {
    }

    static void trace(ViewBinding<?, ?, ?> binding, Method method) {
        DebugLog.logDataWithStack(KEY, binding.getName(), method, null);
    }
}
