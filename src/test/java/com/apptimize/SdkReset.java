/*
 * Shuts the managers down before nulling settings, which is the only handle on them here; a reset
 * with no earlier setup skips that step and only clears the statics.
 */
package com.apptimize;

/** The façade keeps its state in statics and offers no reset: the tests stop and clear what setup set. */
final class SdkReset {
    private SdkReset() {
    }

    static void reset() {
        if (Apptimize.settings != null) {
            Apptimize.settings.getEventManager().shutdown();
            Apptimize.settings.getExperimentManager().shutdown();
        }
        Apptimize.settings = null;
        Apptimize.stateCache = null;
        Apptimize.offlineController = null;
        Apptimize.pendingOffline = false;
    }
}
