/*
 * Callbacks for each lifecycle step of the app's activities, each given the Activity concerned.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Lifecycle of the app's activities.
 */
interface ActivityListener {
    void onCreated(Activity activity);

    void onStarted(Activity activity);

    void onResumed(Activity activity);

    void onPaused(Activity activity);

    void onStopped(Activity activity);

    void onSaveInstanceState(Activity activity);

    void onDestroyed(Activity activity);
}
