/*
 * A factory is built with the registry, runner and config setter, which trackers read back through
 * the getters, and the constructor makes the factory the registry's listener. createElement and
 * createAdapterElement both go through createTracker, which reuses or creates a view's tracker
 * under the factory's lock. onBindingInvoked maps a view back to its tracker through the same map.
 */
package com.apptimize;

import android.view.View;
import android.widget.AdapterView;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Creates the trackers of one view tree and hands them the shared registry, runner and
 * event target. It keeps the tracker of each view, so that a watched setter called on a view
 * reaches that view's tracker.
 */
class ElementFactory {
    /** Opaque switch read by the collectors; it stays false so that the code runs as written. */
    static boolean singlePass = false;

    private final PropertyRegistry propertyRegistry;
    private final ActivityTaskRunner taskRunner;
    private final ConfigSetter configSetter;
    /**
     * One tracker per view; WeakHashMap holds the view keys weakly.
     */
    private final Map<View, ViewTracker> trackers = new WeakHashMap<View, ViewTracker>();

    ElementFactory(PropertyRegistry propertyRegistry, ActivityTaskRunner taskRunner, ConfigSetter configSetter) {
        this.propertyRegistry = propertyRegistry;
        this.taskRunner = taskRunner;
        this.configSetter = configSetter;
        propertyRegistry.setListener(this);
    }

    PropertyRegistry getPropertyRegistry() {
        return propertyRegistry;
    }

    ActivityTaskRunner getTaskRunner() {
        return taskRunner;
    }

    ConfigSetter getConfigSetter() {
        return configSetter;
    }

    /**
     * Every non-null view counts as tracked, and shouldTrack follows this.
     */
    boolean isTracked(View view) {
        return view != null;
    }

    boolean shouldTrack(View view) {
        return isTracked(view);
    }

    /**
     * The tracker of the view under the given parent. A view already tracked keeps its tracker,
     * which is moved under the parent and brought up to date; a new tracker resolves its snapshot
     * and tracks its children.
     */
    synchronized ViewTracker createTracker(View view, ParentTracker parent, int index) {
        ViewTracker tracker = trackers.get(view);
        // A reused tracker is moved first and reset after, once it sits under its new parent and
        // index.
        if (tracker != null) {
            tracker.moveTo(parent, index);
            tracker.reset();
            return tracker;
        }
        // An AdapterView gets an AdapterViewCollector; any other view gets a plain ViewTracker.
        if (view instanceof AdapterView) {
            tracker = new AdapterViewCollector((AdapterView) view, parent, index, this);
        } else {
            tracker = new ViewTracker(view, parent, index, this);
        }
        // The tracker is stored before track runs, so if tracking reaches createTracker for the
        // same view again (the lock is reentrant), it gets this tracker instead of a second one.
        trackers.put(view, tracker);
        tracker.track();
        return tracker;
    }

    ChildTracker createElement(View view, ViewGroupCollector parent, int index) {
        return createTracker(view, parent, index);
    }

    ChildTracker createAdapterElement(View view, AdapterViewCollector parent, int position) {
        // The adapter position is used as the tracker's index.
        return createTracker(view, parent, position);
    }

    /** App code called a watched setter of a view: its tracker applies its override again. */
    void onBindingInvoked(Object view, ViewBinding<?, ?, ?> binding, Method method) {
        ViewTracker tracker;
        synchronized (this) {
            // The lookup runs under the lock and the handler call outside it, so the handler does
            // not run holding the factory's monitor; a view without a tracker is ignored.
            tracker = trackers.get(view);
        }
        if (tracker != null) {
            tracker.invokeHandler(binding, method);
        }
    }
}
