/*
 * Runs a unit of ActivityWork with its Activity. When a TraceLog tracer is installed, the run is
 * bracketed by the tracer's begin and end calls.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Runs a pending unit of activity work with its activity.
 */
class RunWork extends SdkTask {
    private final ActivityWork work;
    private final Activity activity;

    RunWork(ActivityTaskRunner runner, ActivityWork work, Activity activity) {
        this.work = work;
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            if (TraceLog.tracer != null) {
                TraceLog.tracer.beginActivity(work);
            }
            work.run(activity);
        } finally {
            if (TraceLog.tracer != null) {
                TraceLog.tracer.endActivity();
            }
        }
    }
}
