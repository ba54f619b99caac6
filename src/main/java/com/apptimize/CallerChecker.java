/*
 * Reports whether a reflected method appears in the current thread's stack trace, matching each
 * frame by declaring class name and method name. Traces can be cached per thread in a map guarded
 * by this instance's monitor. The cache is used only when the shared ActionQueue's
 * shouldCacheStackTraces returns true. The constructor also registers a StackCacheListener for
 * this checker on that queue. Otherwise, or when the map is null, a fresh trace is captured on
 * each call.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;

public class CallerChecker {
    private static String TAG = CallerChecker.class.getSimpleName();
    private static final String skipMethod = decode("");

    private ActionQueue settings;
    /**
     * Per-thread cache of captured traces; reads and writes happen inside synchronized(this), and
     * a null map makes isOnStack fall back to a fresh trace.
     */
    HashMap<Thread, StackTraceElement[]> stackCache;

    public CallerChecker(ActionQueue settingsArg) {
        stackCache = new HashMap<Thread, StackTraceElement[]>();
        settings = settingsArg;
        settings.addListener(new StackCacheListener(this));
    }

    public boolean isOnStack(Method callingMethod) {
        final int mode = ModeFlags.value;
        StackTraceElement[] stackTrace = null;

        Thread currThread = Thread.currentThread();

        if (settings.shouldCacheStackTraces()) {
            synchronized (this) {
                if (stackCache != null) {
                    stackTrace = stackCache.get(currThread);
                    if (stackTrace == null) {
                        stackTrace = currThread.getStackTrace();
                        stackCache.put(currThread, stackTrace);
                    }
                }
            }
        }

        if (stackTrace == null) {
            stackTrace = currThread.getStackTrace();
        }

        // A method whose name equals skipMethod is never reported as on the stack, even though the
        // trace was already captured above.
        if (callingMethod.getName().equals(skipMethod)) {
            return false;
        }

        for (StackTraceElement e : stackTrace) {
            // With mode 0 the whole trace is scanned and HookManager frames never match; with any
            // other mode HookManager frames can match, but only the first frame is checked because
            // the loop breaks after it.
            if ((!e.getClassName().equals(HookManager.class.getName()) || mode != 0) &&
                    e.getClassName().equals(
                            callingMethod.getDeclaringClass().getName()) &&
                    e.getMethodName().equals(callingMethod.getName())) {
                return true;
            }
            if (mode != 0) {
                break;
            }
        }
        return false;
    }

    // Decodes an obfuscated string constant.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 107;
                    break;
                case 1:
                    mask = 25;
                    break;
                case 2:
                    mask = 116;
                    break;
                case 3:
                    mask = 54;
                    break;
                default:
                    mask = 55;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
