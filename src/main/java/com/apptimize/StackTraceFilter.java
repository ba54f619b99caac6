/*
 * Post-processes a stack trace array returned by a hooked method by removing certain native
 * frames, and returns a new array. A null result is passed through, and a result of any other type
 * is logged and returned as given.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

class StackTraceFilter implements MethodHandler {

    @Override
    public Object invoke(Method method, Object receiver, Object result) {
        if (result == null) {
            return result;
        }
        if (!(result instanceof StackTraceElement[])) {
            SdkLog.warning(ReflectionRegistry.TAG, strings[0] + result.getClass().getName());
            return result;
        }
        StackTraceElement[] elements = (StackTraceElement[]) result;
        // Copied into an ArrayList because the list from Arrays.asList has a fixed size, so
        // iterator.remove on it would throw; the copy also leaves the caller's array untouched.
        List<StackTraceElement> filtered = new ArrayList<StackTraceElement>(Arrays.asList(elements));
        StackTraceElement last = null;

        for (Iterator<StackTraceElement> iterator = filtered.iterator(); iterator.hasNext();) {
            StackTraceElement elem = iterator.next();
            // The first frame is always kept, since there is no earlier frame to compare it with.
            if (last != null) {
                // Drop a native frame that repeats the method of the frame before it
                if (!last.isNativeMethod() && elem.isNativeMethod()) {
                    if (last.getClassName().equals(elem.getClassName()) && last.getMethodName().equals(elem.getMethodName())) {
                        iterator.remove();
                        continue;
                    }
                }
                // Drop native frames that follow frames of the matched class prefix
                if (last.getClassName().startsWith(strings[2])
                        && elem.isNativeMethod()
                        && !elem.getClassName().startsWith(strings[1])) {
                    iterator.remove();
                    continue;
                }

            }
            // Only kept frames become last, so a run of removed native frames is each checked
            // against the same earlier kept frame. For example, with [A.run, A.run native, A.run
            // native], both native frames are compared with the first A.run and both are removed.
            last = elem;
        }
        return filtered.toArray(new StackTraceElement[filtered.size()]);
    }

    StackTraceFilter() {}


    /**
     * Built once when the class loads, with every entry passed through decode.
     */
    private static final String[] strings = {
        /* 0 */ decode(""),
        /* 1 */ decode(""),
        /* 2 */ decode("")
    };

    // Reverses the repeating five-value XOR applied to the stored strings
    private static String decode(String encoded) {
        // The key depends only on the position modulo 5, so each char is transformed on its own;
        // the result is interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 100;
                    break;
                case 1:
                    key = 28;
                    break;
                case 2:
                    key = 120;
                    break;
                case 3:
                    key = 124;
                    break;
                default:
                    key = 40;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
