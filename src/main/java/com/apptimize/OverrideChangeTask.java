/*
 * Writes the stored override for one binding back to the view, then asks the tracker to re-apply
 * the overrides affected by that binding.
 */
package com.apptimize;

import android.view.View;

import java.util.Collections;

/**
 * App code has just set an overridden property: writes the override back, then re-checks
 * the view's other overrides.
 */
class OverrideChangeTask extends SdkTask {
    private final ViewTracker tracker;
    private final ViewBinding<?, ?, ?> binding;
    private final View view;

    OverrideChangeTask(ViewTracker tracker, ViewBinding<?, ?, ?> binding, View view) {
        this.tracker = tracker;
        this.binding = binding;
        this.view = view;
    }

    @Override
    public void run() {
        // The flag is raised for the write and restored in finally, even if write throws. It is
        // restored to its earlier value rather than to false, so a run inside another override
        // pass leaves that pass's flag set.
        final boolean previous = tracker.applyingOverrides;
        tracker.applyingOverrides = true;
        try {
            binding.write(view, tracker.overrides.get(binding));
        } finally {
            tracker.applyingOverrides = previous;
        }
        // Runs after the flag has been restored, with a one-element set that holds this binding.
        tracker.applyChangedOverrides(Collections.<ViewBinding>singleton(binding));
    }
}
