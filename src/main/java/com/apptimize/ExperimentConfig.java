/*
 * Holds one AppConfig, starting at AppConfig.DEFAULT; report replaces it and getSettings reads it,
 * both under this object's lock.
 */
package com.apptimize;

/** Holds the SDK parameters currently in force, as collected from the latest metadata. */
public class ExperimentConfig {
    private AppConfig settings = AppConfig.DEFAULT;

    public synchronized AppConfig getSettings() {
        return settings;
    }

    /** Takes the parameters collected from new metadata. */
    public synchronized void report(AppConfig settings) {
        // A null report keeps the previous parameters.
        if (settings != null) {
            this.settings = settings;
        }
    }
}
