/*
 * Writes one value into a view through a ViewBinding while the tracker's applyingOverrides flag is
 * raised.
 */
package com.apptimize;

import android.view.View;

/**
 * Writes one override value to its view, on the UI thread. The tracker is marked as applying
 * overrides meanwhile, so that the watched setter does not lead back into the tracker.
 */
class ApplyOverrideTask extends SdkTask {
    private final ViewTracker tracker;
    private final ViewBinding<?, ?, ?> binding;
    private final View view;
    private final Object value;

    ApplyOverrideTask(ViewTracker tracker, ViewBinding<?, ?, ?> binding, View view, Object value) {
        this.tracker = tracker;
        this.binding = binding;
        this.view = view;
        this.value = value;
    }

    @Override
    public void run() {
        // The previous value is restored rather than set to false. If this task runs inside
        // another override application, the outer flag stays raised once this write ends.
        final boolean previous = tracker.applyingOverrides;
        tracker.applyingOverrides = true;
        // The finally restores the flag even if the write throws, otherwise the tracker would keep
        // ignoring changes.
        try {
            binding.write(view, value);
        } finally {
            tracker.applyingOverrides = previous;
        }
    }
}
