/*
 * Keeps the current change snapshot and applies it to activities through an ActivityTaskRunner.
 * Lifecycle callbacks come in through register, and start attaches an activity to the runner and
 * asks it to run this host. run finds or creates the activity's ActivityRootTracker, hands it the
 * snapshot and tracks the decor view. A new change set takes the same route through setChanges, so
 * both a fresh activity and a fresh snapshot end in run. Trackers are kept per activity and
 * dropped when the activity saves its state.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Drives the visual changes along the activity lifecycle: each started or resumed activity
 * has its view tree tracked, and the current change set is applied to it.
 */
class ViewHost implements ActivityWork {
    /** Told about the change records applied to views. */
    interface Settings {
        /** A record with this target id was applied to a view. */
        void setId(long id);

        void setLabel(String label);
    }

    final Settings settings;
    private boolean active = true;
    private final ActivityTaskRunner runner = new ActivityTaskRunner();
    private final PropertyRegistry registry = new PropertyRegistry();
    private final ElementFactory factory;
    /**
     * Weak keys let an activity that is no longer referenced elsewhere drop out together with its
     * tracker; every access locks the map, since WeakHashMap is not synchronized.
     */
    private final Map<Activity, ActivityRootTracker> roots = new WeakHashMap<Activity, ActivityRootTracker>();
    /**
     * Volatile so that a snapshot stored by setChanges is seen by whichever thread run executes
     * on.
     */
    private volatile ViewSnapshot changes = ViewSnapshot.empty();

    ViewHost(Settings settings) {
        this.settings = settings;
        this.factory = new ElementFactory(registry, runner, new ConfigSetter(this));
        // bindings are registered once the registry has its listener
        RatingBarBindings.bindRatingBar(registry);
        TextViewBindings.bindTextView(registry);
    }

    /** Registers this host for the lifecycle of the application's activities. */
    void register(Application application) {
        // The bridge forwards each framework callback to an ActivityCallbacks built around this
        // host.
        application.registerActivityLifecycleCallbacks(new LifecycleBridge(new ActivityCallbacks(this)));
    }

    static void setActive(ViewHost host, boolean active) {
        host.active = active;
    }

    /** Sets the change set (a JSON array of records, see {@link JsonRecordHolder}) and applies it. */
    void setChanges(JSONArray records) throws JSONException {
        // Parsing comes first, so a bad record throws before the current snapshot is replaced.
        setChanges(ViewSnapshot.fromJson(records));
    }

    void setChanges(ViewSnapshot snapshot) {
        changes = snapshot;
        runner.runWithActivity(this);
    }

    void start(Activity activity) {
        // Once setActive has turned the host off, new activities are neither attached nor tracked.
        if (!active) {
            return;
        }
        runner.attach(activity);
        runner.runWithActivity(this);
    }

    void onActivityResumed(Activity activity) {
        start(activity);
    }

    void onActivitySaveInstanceState(Activity activity) {
        runner.detach(activity);
        // Removing the tracker means the next start builds a new one for the same activity.
        synchronized (roots) {
            roots.remove(activity);
        }
    }

    /** Tracks the activity's views and applies the change set to them (UI thread, runner context). */
    @Override
    public void run(Activity activity) {
        if (activity == null || !active) {
            return;
        }
        ActivityRootTracker root;
        // Get-or-create happens under the lock so that two calls for one activity share a tracker;
        // the tracker itself is called outside the lock.
        synchronized (roots) {
            root = roots.get(activity);
            if (root == null) {
                root = new ActivityRootTracker(factory, activity);
                roots.put(activity, root);
            }
        }
        root.setChanges(changes);
        root.track(activity.getWindow().getDecorView());
    }

    /** Forwards the framework's lifecycle callbacks to an {@link ActivityListener}. */
    private static final class LifecycleBridge implements Application.ActivityLifecycleCallbacks {
        private final ActivityListener listener;

        LifecycleBridge(ActivityListener listener) {
            this.listener = listener;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            listener.onCreated(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            listener.onStarted(activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            listener.onResumed(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            listener.onPaused(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            listener.onStopped(activity);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            listener.onSaveInstanceState(activity);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            listener.onDestroyed(activity);
        }
    }
}
