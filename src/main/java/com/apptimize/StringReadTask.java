/*
 * Reads one string preference when run and publishes it through a shared AtomicReference, so the
 * read can run on another thread and the caller collects the result afterwards.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

class StringReadTask extends SdkTask {
    final PreferenceStore store;
    final AtomicReference<String> result;
    final Context context;
    final String key;
    final String defaultValue;

    StringReadTask(PreferenceStore store, AtomicReference<String> result, Context context, String key, String defaultValue) {
        this.store = store;
        this.result = result;
        this.context = context;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    @Override
    public void run() {
        // getString returns defaultValue when the key is absent, and the AtomicReference makes the
        // value visible to whichever thread reads result.
        result.set(store.getPreferences(context).getString(key, defaultValue));
    }
}
