/*
 * Carries a runner and an activity, so that running it on the UI thread calls runner.runPending
 * for exactly that activity.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Posted with {@code Activity.runOnUiThread}: runs the work pending for that activity.
 */
class UiDispatch extends SdkTask {
    private final ActivityTaskRunner runner;
    private final Activity activity;

    UiDispatch(ActivityTaskRunner runner, Activity activity) {
        this.runner = runner;
        this.activity = activity;
    }

    @Override
    public void run() {
        runner.runPending(activity);
    }
}
