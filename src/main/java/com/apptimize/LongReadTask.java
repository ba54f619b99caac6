/*
 * Reads one long from the store's SharedPreferences for the given context and publishes it through
 * the AtomicReference. A caller on another thread can pick up the value once the task has run, and
 * defaultValue comes back when the key is absent.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

class LongReadTask extends SdkTask {
    final PreferenceStore store;
    final AtomicReference<Long> result;
    final Context context;
    final String key;
    final long defaultValue;

    LongReadTask(PreferenceStore store, AtomicReference<Long> result, Context context, String key, long defaultValue) {
        this.store = store;
        this.result = result;
        this.context = context;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    @Override
    public void run() {
        result.set(store.getPreferences(context).getLong(key, defaultValue));
    }
}
