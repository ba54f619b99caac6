/*
 * Top of an activity's view-tracking tree. setChanges narrows a whole change set to the records
 * under this activity's root component. track builds the tracker for the decor view, with this
 * object as its parent. The JSON form, tracker collection and refreshes all pass straight to that
 * child, and they do nothing or give an empty object before track has run.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Root of the view-tracking tree of one activity. It holds the change records that apply to
 * the activity (the root snapshot) and the tracker of the activity's decor view.
 */
class ActivityRootTracker implements ParentTracker {
    /** Opaque switch read by ActivityTaskRunner; it stays 0 so that the code runs as written. */
    static int mode = 0;

    static final String KEY_ACTIVITY = "activity";
    private static final String TAG = ActivityRootTracker.class.getSimpleName();

    private final ElementFactory factory;
    private final Attribute rootComponent;
    private ViewSnapshot snapshot = ViewSnapshot.empty();
    private ViewTracker child;

    ActivityRootTracker(ElementFactory factory, Activity activity) {
        this.factory = factory;
        // The root component is one attribute mapping activity to the activity's class name, so
        // all instances of the same class share it.
        this.rootComponent = new Attribute(Collections.singletonMap(KEY_ACTIVITY, activity.getClass().getName()));
    }

    /** Takes the change records of the activity from a whole change set. */
    void setChanges(ViewSnapshot changes) {
        // Each call replaces the previous records rather than adding to them.
        snapshot = changes.resolve(rootComponent, null);
    }

    /** Tracks the decor view (again), applying the root snapshot to the tree. */
    void track(View decorView) {
        // Each call replaces the previous child tracker, so the old tree is dropped when the decor
        // view is tracked again.
        child = factory.createTracker(decorView, this, 0);
    }

    @Override
    public ViewSnapshot getSnapshot() {
        return snapshot;
    }

    @Override
    public List<Attribute> getDescriptors() {
        // Builds a new ComponentList on each call from this tracker and the root component.
        return new ComponentList(this, rootComponent);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        if (child == null) {
            return new JSONObject();
        }
        return child.toJson();
    }

    @Override
    public void collectTrackers(Set<ParentTracker> set) {
        if (child != null) {
            set.add(child);
            child.collectTrackers(set);
        }
    }

    @Override
    public void refreshTracked(boolean force, Set<ParentTracker> keep) {
        if (child != null) {
            child.refreshTracked(force, keep);
        }
    }

    /** The holder whose state the debug log reports. */
    ActivityRootTracker getReporter() {
        return this;
    }

    /** Writes the pending change records of the activity to the debug log. */
    void report() {
        DebugLog.logKeyValue(TAG, snapshot.getRecords());
    }
}
