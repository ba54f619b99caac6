/*
 * Counts the activities that are between start and stop. It reports the 0→1 transition to
 * listeners as foreground and the 1→0 transition as background. The constructor registers the
 * monitor with the Application, so the counting begins with the next activity start after
 * construction. The count is guarded by the monitor's lock, but listeners are called after the
 * lock is released, so a slow or re-entrant listener cannot block other lifecycle callbacks.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracks whether the app is in the foreground by counting its started activities.
 * Listeners are told onForeground when the app comes to the foreground and
 * onBackground when it goes to the background.
 */
class AppStateMonitor implements Application.ActivityLifecycleCallbacks {
    /**
     * Copy-on-write, so a listener added during a notification loop does not disturb the
     * iteration.
     */
    private final List<ThreadWatchdogListener> listeners = new CopyOnWriteArrayList<>();
    private int startedCount = 0;

    AppStateMonitor(Application application) {
        application.registerActivityLifecycleCallbacks(this);
    }

    void addListener(ThreadWatchdogListener listener) {
        listeners.add(listener);
    }

    synchronized boolean isInBackground() {
        return startedCount == 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The transition is decided inside the lock so that, with two activities starting
        // concurrently, only the one that moves the count from 0 to 1 notifies.
        boolean cameToForeground;
        synchronized (this) {
            cameToForeground = startedCount == 0;
            startedCount++;
        }
        if (cameToForeground) {
            for (ThreadWatchdogListener listener : listeners) {
                listener.onForeground(activity);
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        boolean wentToBackground;
        synchronized (this) {
            // Clamped at zero so a stop with no matching start, for an activity started before
            // registration, cannot make the count negative. Such a stop at zero still counts as
            // reaching zero. Example: A starts (0→1, foreground), B starts (1→2), A stops (2→1), B
            // stops (1→0, background).
            startedCount = Math.max(0, startedCount - 1);
            wentToBackground = startedCount == 0;
        }
        if (wentToBackground) {
            for (ThreadWatchdogListener listener : listeners) {
                listener.onBackground();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
