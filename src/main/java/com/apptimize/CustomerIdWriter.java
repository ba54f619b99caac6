/*
 * Writes a customer user id into shared preferences through the caller's editor; nothing is saved
 * until the caller commits or applies it.
 */
package com.apptimize;

import android.content.SharedPreferences;

/**
 * Stores the customer user id, or removes it when it is null.
 */
class CustomerIdWriter implements PreferenceWriter {
    final String userId;

    CustomerIdWriter(String userId) {
        this.userId = userId;
    }

    @Override
    public void write(SharedPreferences prefs, SharedPreferences.Editor editor) {
        // Null removes the key instead of storing a null, so a later read finds no entry; both
        // branches use the same key.
        if (userId == null) {
            editor.remove(DeviceUtils.strings[48]);
        } else {
            editor.putString(DeviceUtils.strings[48], userId);
        }
    }
}
