/*
 * Runs a MainThreadWatchdog thread while the app is in the foreground, and captures every thread's
 * stack on request. The constructor registers with an AppStateMonitor and starts the watchdog
 * unless the app is in the background. onBackground and onForeground then stop and restart it, and
 * an AtomicReference keeps at most one watchdog registered at a time. captureStacks collects all
 * live traces and splits them into a filtered group (requested thread ids, or threads with a
 * watchdog frame) and the rest. It formats each group in ThreadComparator order and returns both,
 * with their counts, as a StackDump.
 */
package com.apptimize;

import android.app.Activity;
import android.os.Looper;

import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

class StackTraceReporter implements ThreadWatchdogListener {
    static final String tag = StackTraceReporter.class.getSimpleName();

    /**
     * Null while no watchdog runs. compareAndSet in start and getAndSet in stop mean two
     * concurrent callers cannot both claim or both stop the same instance.
     */
    private AtomicReference<MainThreadWatchdog> watchdog = new AtomicReference<MainThreadWatchdog>(null);

    /**
     * Static and overwritten by every constructor call, so the queue from the most recently built
     * reporter is the one seen here.
     */
    static ActionQueue context;

    public StackTraceReporter(ActionQueue context,
                              AppStateMonitor state) {
        SdkLog.debugLocal(tag, strings[1]);
        StackTraceReporter.context = context;
        // Without a state monitor the watchdog starts at once and no lifecycle event ever stops
        // it.
        if (state == null) {
            startWatchdog();
        } else {
            state.addListener(this);
            if (!state.isInBackground()) {
                startWatchdog();
            }
        }
    }

    @Override
    public void onBackground() {
        stopWatchdog();
    }

    @Override
    public void onForeground(Activity activity) {
        startWatchdog();
    }

    private void startWatchdog() {
        // A new watchdog is built before the check. If one is already registered, this instance is
        // dropped without being named or started.
        MainThreadWatchdog current = new MainThreadWatchdog(this, 5 * 1000);
        if (watchdog.compareAndSet(null, current)) {
            SdkLog.debugLocal(tag, strings[3]);
            current.setName(strings[4]);
            current.start();
        }
    }

    private void stopWatchdog() {
        MainThreadWatchdog current = watchdog.getAndSet(null);
        if (current != null) {
            SdkLog.debugLocal(tag, strings[2]);
            // cancel and interrupt both act on the instance just removed. A later startWatchdog
            // creates a fresh thread rather than restarting this one.
            current.cancel();
            current.interrupt();
        }
    }

    /**
     * Compared with each frame's class name to detect threads that are currently executing
     * watchdog code.
     */
    private static final String watchdogName = MainThreadWatchdog.class.getName();

    private static Comparator<Thread> threadOrder = new ThreadComparator();

    static StackDump captureStacks(Set<Long> threadsToFilterFor) {
        Thread mainThread = null;
        // getMainLooper can return null, for example outside an Android runtime. In that case no
        // main thread is singled out in the output.
        if (Looper.getMainLooper() != null) {
            mainThread = Looper.getMainLooper().getThread();
        }

        Map<Thread, StackTraceElement[]> stacks = Thread.getAllStackTraces();
        // Adds the main thread's trace if the bulk snapshot lacks it, so the main thread is still
        // reported.
        if (mainThread != null && !stacks.containsKey(mainThread)) {
            stacks.put(mainThread, mainThread.getStackTrace());
        }

        Map<Thread, String> filtered = new TreeMap<Thread, String>(threadOrder);
        Map<Thread, String> all = new TreeMap<Thread, String>(threadOrder);
        // Shared across the loop. formatStackTrace clears it for each thread and sets it when a
        // frame belongs to the watchdog class, and the check on the next line reads it right
        // after.
        AtomicBoolean foundOurThread = new AtomicBoolean();
        for (Map.Entry<Thread, StackTraceElement[]> entry : stacks.entrySet()) {
            // Threads with a null or empty trace are counted in neither group.
            if (entry.getValue() != null && entry.getValue().length > 0) {
                String tracePiece = formatStackTrace(entry.getValue(), foundOurThread);
                // Requested threads and threads running the watchdog are kept apart from the rest
                if (threadsToFilterFor.contains(entry.getKey().getId()) || foundOurThread.get()) {
                    filtered.put(entry.getKey(), tracePiece);
                } else {
                    all.put(entry.getKey(), tracePiece);
                }
            }
        }

        return new StackDump(formatStacks(filtered, mainThread),
                filtered.size(),
                formatStacks(all, mainThread),
                all.size());
    }

    /**
     * Walks the map in comparator order and skips empty traces. The main thread's entry gets an
     * extra marker ahead of its description, which is the thread name, a space and its state, for
     * example "main RUNNABLE".
     */
    private static String formatStacks(Map<Thread, String> stacks, Thread mainThread) {
        StringBuilder result = new StringBuilder();
        for (Map.Entry<Thread, String> entry : stacks.entrySet()) {
            if (entry.getValue() == null || entry.getValue().length() <= 0) {
                continue;
            }
            if (entry.getKey() == mainThread) {
                result.append("");
            }

            result.append(describeThread(entry.getKey()));
            result.append("");
            result.append(entry.getValue());
            result.append("");
        }
        return result.toString();
    }

    private static String describeThread(Thread thread) {
        return thread.getName() + " " + thread.getState();
    }

    /**
     * Joins the frames with a separator placed only between them, so a 3-frame stack gets 2
     * separators. A null or empty stack returns an empty string with the flag left false.
     */
    private static String formatStackTrace(StackTraceElement[] stack, AtomicBoolean watchdogCheck) {
        watchdogCheck.set(false);
        if (stack == null || stack.length == 0) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        for (StackTraceElement element : stack) {
            if (result.length() > 0) {
                result.append(strings[0]);
            }
            if (element.getClassName().equals(watchdogName)) {
                watchdogCheck.set(true);
            }
            result.append(element.toString());
        }
        return result.toString();
    }





    /**
     * Built once when the class loads, with every entry passed through decode.
     */
    private static final String[] strings = {
        /* 0 */ decode(""),
        /* 1 */ decode(""),
        /* 2 */ decode(""),
        /* 3 */ decode(""),
        /* 4 */ decode("")
    };

    // Reverses the repeating five-value XOR applied to the stored strings
    private static String decode(String encoded) {
        // Same position-keyed scheme as in the other classes but with its own five key values; the
        // output is interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 23;
                    break;
                case 1:
                    key = 47;
                    break;
                case 2:
                    key = 48;
                    break;
                case 3:
                    key = 49;
                    break;
                default:
                    key = 85;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
