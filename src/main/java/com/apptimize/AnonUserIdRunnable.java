/*
 * Task that copies the anonymous user id from the ExperimentManager of the set-up settings into
 * the shared reference. The result stays null when the state cache's log call returns true or when
 * no settings exist.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * getApptimizeAnonUserId(): the id the SDK made up for this user.
 */
class AnonUserIdRunnable extends SdkTask {
    final AtomicReference<String> result;

    AnonUserIdRunnable(AnonUserIdTask outer, AtomicReference<String> result) {
        this.result = result;
    }

    @Override
    public void run() {
        if (Apptimize.stateCache != null && Apptimize.stateCache.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, "getApptimizeAnonUserId")) {
            return;
        }
        ApptimizeSettings settings = Apptimize.settings;
        if (settings == null) {
            SdkLog.warningForced(Apptimize.TAG, "getApptimizeAnonUserId: the SDK is not set up");
            return;
        }
        // ExperimentManager keeps the anonymous user id in its app-key slot.
        result.set(settings.getExperimentManager().getAppKey());
    }
}
