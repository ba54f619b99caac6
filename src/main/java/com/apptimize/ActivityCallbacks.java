/*
 * Forwards part of the activity lifecycle to a ViewHost: start, resume and save-instance-state
 * reach the host, while create, pause, stop and destroy do nothing.
 */
package com.apptimize;

import android.app.Activity;

class ActivityCallbacks implements ActivityListener {
    /**
     * Set once by the constructor and used without a null check, so a null host fails on the first
     * forwarded event.
     */
    final ViewHost host;

    ActivityCallbacks(ViewHost host) {
        this.host = host;
    }

    @Override
    public void onCreated(Activity activity) {
    }

    @Override
    public void onStarted(Activity activity) {
        this.host.start(activity);
    }

    @Override
    public void onResumed(Activity activity) {
        this.host.onActivityResumed(activity);
    }

    @Override
    public void onPaused(Activity activity) {
    }

    @Override
    public void onStopped(Activity activity) {
    }

    @Override
    public void onSaveInstanceState(Activity activity) {
        this.host.onActivitySaveInstanceState(activity);
    }

    @Override
    public void onDestroyed(Activity activity) {
    }
}
