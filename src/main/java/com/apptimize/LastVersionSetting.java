/*
 * Exposes the manager's lastVersion field as a stored value under a fixed key, with -1 meaning
 * unset. Every access locks the manager, so it stays in step with other code synchronized on that
 * object.
 */
package com.apptimize;

/**
 * Persists the last results version a {@link ConfigManager} has uploaded.
 */
class LastVersionSetting implements StoredValue<Long> {
    private final ConfigManager manager;

    LastVersionSetting(ConfigManager manager) {
        this.manager = manager;
    }

    @Override
    public String getKey() {
        return "results_last_version";
    }

    @Override
    public Long getValue() {
        synchronized (manager) {
            return manager.lastVersion;
        }
    }

    @Override
    public void setValue(Long value) {
        synchronized (manager) {
            // A null write stores -1, so setValue(null) followed by isUnset() gives true. Any
            // other value, for example 7, is stored as it is.
            manager.lastVersion = value == null ? -1 : value;
        }
    }

    @Override
    public boolean isUnset() {
        synchronized (manager) {
            return manager.lastVersion == -1;
        }
    }
}
