/*
 * Does the work of getCustomerUserId by writing the id held in the SDK settings into the shared
 * result. The result is left untouched when logging stops the call or the SDK has not been set up.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * getCustomerUserId(): the user id the app has set, or null.
 */
class CustomerUserIdRunnable extends SdkTask {
    final AtomicReference<String> result;

    CustomerUserIdRunnable(CustomerUserIdTask outer, AtomicReference<String> result) {
        this.result = result;
    }

    @Override
    public void run() {
        // When log returns true, the method ends here and the result keeps its prior value.
        if (Apptimize.stateCache != null && Apptimize.stateCache.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, "getCustomerUserId")) {
            return;
        }
        ApptimizeSettings settings = Apptimize.settings;
        if (settings == null) {
            SdkLog.warningForced(Apptimize.TAG, "getCustomerUserId: the SDK is not set up");
            return;
        }
        // The only path that writes the result; a null id from the settings also leaves null.
        result.set(settings.getUserId());
    }
}
