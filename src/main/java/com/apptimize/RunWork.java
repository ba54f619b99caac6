package com.apptimize;

import android.app.Activity;

/**
 * Runs a pending unit of activity work with its activity.
 */
class RunWork extends Task2 {
    private final ActivityTaskRunner runner;
    private final ActivityWork work;
    private final Activity activity;

    RunWork(ActivityTaskRunner runner, ActivityWork work, Activity activity) {
        this.runner = runner;
        this.work = work;
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            if (DebugLog2.tracer != null) {
                DebugLog2.tracer.beginActivity(work);
            }
            work.run(activity);
        } finally {
            if (DebugLog2.tracer != null) {
                DebugLog2.tracer.endActivity();
            }
        }
    }
}
