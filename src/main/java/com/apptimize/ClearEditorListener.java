package com.apptimize;

import android.content.SharedPreferences;

class ClearEditorListener implements PreferenceWriter {
    final PreferenceStore store;

    ClearEditorListener(PreferenceStore preferenceStore) {
        this.store = preferenceStore;
    }

    @Override
    public void write(SharedPreferences preferences, SharedPreferences.Editor editor) {
        editor.clear();
    }
}
