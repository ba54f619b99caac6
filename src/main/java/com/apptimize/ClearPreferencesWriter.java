/*
 * Empties a shared-preferences file. write clears the caller's editor, so every key is removed
 * once the caller commits or applies it.
 */
package com.apptimize;

import android.content.SharedPreferences;

class ClearPreferencesWriter implements PreferenceWriter {
    final PreferenceStore store;

    ClearPreferencesWriter(PreferenceStore preferenceStore) {
        this.store = preferenceStore;
    }

    @Override
    public void write(SharedPreferences preferences, SharedPreferences.Editor editor) {
        // Android applies clear before any puts in the same editor, whatever order they were made
        // in.
        editor.clear();
    }
}
