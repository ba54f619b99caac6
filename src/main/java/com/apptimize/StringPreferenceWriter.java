/*
 * Deferred write of one string preference: write puts the value under the key on the given editor
 * and leaves committing or applying the editor to the caller.
 */
package com.apptimize;

import android.content.SharedPreferences;

class StringPreferenceWriter implements PreferenceWriter {
    final String key;
    final String value;

    StringPreferenceWriter(PreferenceStore store, String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public void write(SharedPreferences prefs, SharedPreferences.Editor editor) {
        editor.putString(key, value);
    }
}
