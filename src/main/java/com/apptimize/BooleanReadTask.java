/*
 * SdkTask that reads one boolean from the preferences of the given store and context and publishes
 * it through an AtomicReference shared with the caller. The caller reads the result after the task
 * has run.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

class BooleanReadTask extends SdkTask {
    final PreferenceStore store;
    /**
     * Set only by run; until then it holds whatever the caller put in it.
     */
    final AtomicReference<Boolean> result;
    final Context context;
    final String key;
    final boolean defaultValue;

    BooleanReadTask(PreferenceStore store, AtomicReference<Boolean> result, Context context, String key, boolean defaultValue) {
        this.store = store;
        this.result = result;
        this.context = context;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    @Override
    public void run() {
        result.set(store.getPreferences(context).getBoolean(key, defaultValue));
    }
}
