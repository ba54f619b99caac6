/*
 * Task that calls SettingsStore.save when the scheduler runs it; it holds no state besides the
 * store.
 */
package com.apptimize;

/**
 * Debounced save of a {@link SettingsStore}, run by its scheduler.
 */
class SaveTask extends SdkTask {
    final SettingsStore store;

    SaveTask(SettingsStore store) {
        this.store = store;
    }

    @Override
    public void run() {
        store.save();
    }
}
