/*
 * Work item that runs once it is given the Activity it needs.
 */
package com.apptimize;

import android.app.Activity;

/**
 * A unit of UI work that needs the live Activity.
 */
interface ActivityWork {
    void run(Activity activity);
}
