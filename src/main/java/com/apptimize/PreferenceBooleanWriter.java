/*
 * Deferred write of one boolean preference: write puts the stored key and value into the given
 * editor and leaves committing to the caller.
 */
package com.apptimize;

import android.content.SharedPreferences;

class PreferenceBooleanWriter implements PreferenceWriter {
    final String key;
    final PreferenceStore store;
    final boolean value;

    PreferenceBooleanWriter(PreferenceStore preferenceStore, String key, boolean value) {
        this.store = preferenceStore;
        this.key = key;
        this.value = value;
    }

    @Override
    public void write(SharedPreferences preferences, SharedPreferences.Editor editor) {
        editor.putBoolean(this.key, this.value);
    }
}
