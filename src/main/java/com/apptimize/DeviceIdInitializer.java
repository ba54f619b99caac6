/*
 * Fills in the device id during a preference edit. The value already stored, or else a new random
 * UUID written through the editor, always ends up in the shared reference, so the caller that
 * started the edit reads it after edit returns.
 */
package com.apptimize;

import android.content.SharedPreferences;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Creates the stored device id when none is stored yet. Runs under the store's file lock, so it reads again first:
 * another process may have stored one meanwhile.
 */
class DeviceIdInitializer implements PreferenceWriter {
    final AtomicReference<String> deviceId;

    DeviceIdInitializer(AtomicReference<String> deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public void write(SharedPreferences prefs, SharedPreferences.Editor editor) {
        String value = prefs.getString(DeviceUtils.strings[52], null);
        if (value == null) {
            value = UUID.randomUUID().toString();
            editor.putString(DeviceUtils.strings[52], value);
        }
        deviceId.set(value);
    }
}
