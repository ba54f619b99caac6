/*
 * Receives background transitions, and foreground transitions together with an Activity.
 */
package com.apptimize;

import android.app.Activity;

public interface ThreadWatchdogListener {
    void onBackground();

    void onForeground(Activity activity);
}
