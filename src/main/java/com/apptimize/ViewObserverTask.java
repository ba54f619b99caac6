/*
 * A task whose run calls applyAllOverrides on the tracker it was built with.
 */
package com.apptimize;

import android.view.View;

/**
 * Runs on the UI thread once a new snapshot is applied to a tracker: applies the tracker's
 * overrides to its view.
 */
class ViewObserverTask extends SdkTask {
    private final ViewTracker tracker;

    ViewObserverTask(ViewTracker tracker, View view) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        tracker.applyAllOverrides();
    }
}
