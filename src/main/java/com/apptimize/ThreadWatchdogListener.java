package com.apptimize;

import android.app.Activity;

public interface ThreadWatchdogListener {
    void onResume();

    void onActivityChanged(Activity activity);
}
