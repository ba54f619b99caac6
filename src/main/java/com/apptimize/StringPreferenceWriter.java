package com.apptimize;

import android.content.SharedPreferences;

class StringPreferenceWriter implements PreferenceWriter {
    final PreferenceStore store;
    final String key;
    final String value;

    StringPreferenceWriter(PreferenceStore store, String key, String value) {
        this.store = store;
        this.key = key;
        this.value = value;
    }

    @Override
    public void write(SharedPreferences prefs, SharedPreferences.Editor editor) {
        editor.putString(key, value);
    }
}
