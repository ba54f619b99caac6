/*
 * Tracks which Activity is current and queues ActivityWork until that Activity polls for it. Every
 * method locks the holder, so attach, detach and poll see one consistent state. The weak reference
 * lets a finished Activity be collected while it is still held.
 */
package com.apptimize;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;

/**
 * Holds the current Activity weakly, and the queue of work waiting for it.
 */
class ActivityHolder {
    private WeakReference<Activity> current = new WeakReference<Activity>(null);
    private final ArrayDeque<ActivityWork> pending = new ArrayDeque<ActivityWork>();

    ActivityHolder() {
    }

    synchronized void attach(Activity activity) {
        current = new WeakReference<Activity>(activity);
    }

    /**
     * Clears only when the given activity is the current one: after attach(B), a late detach(A)
     * leaves B current.
     */
    synchronized void detach(Activity activity) {
        if (current.get() == activity) {
            current = new WeakReference<Activity>(null);
        }
    }

    synchronized Activity current() {
        return current.get();
    }

    synchronized void offer(ActivityWork work) {
        pending.add(work);
    }

    /** The next pending work, only while the given activity is still the current one. */
    synchronized ActivityWork poll(Activity activity) {
        // A collected or replaced activity gets nothing, and the work stays queued for whichever
        // activity is current.
        if (activity == null || current.get() != activity) {
            return null;
        }
        return pending.poll();
    }
}
