/*
 * Given both the preferences and their editor, an implementation can read current values while
 * staging its changes.
 */
package com.apptimize;

import android.content.SharedPreferences;

/**
 * One change to the SDK's shared preferences, made under the store's file lock.
 */
interface PreferenceWriter {
    void write(SharedPreferences prefs, SharedPreferences.Editor editor);
}
