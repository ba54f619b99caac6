/*
 * Runs as an SdkTask: fetches the store's SharedPreferences for the context, lets the writer read
 * the current values and stage changes on one editor, then commits.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Applies one {@link PreferenceWriter} and commits at once, while the store's file lock is held.
 */
class EditTask extends SdkTask {
    final PreferenceStore store;
    final Context context;
    final PreferenceWriter writer;

    EditTask(PreferenceStore store, Context context, PreferenceWriter writer) {
        this.store = store;
        this.context = context;
        this.writer = writer;
    }

    @Override
    public void run() {
        SharedPreferences prefs = store.getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        writer.write(prefs, editor);
        // commit writes synchronously, so the change is stored when run returns; its success flag
        // is not checked.
        editor.commit();
    }
}
