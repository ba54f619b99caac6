/*
 * Runs one public API call on the SDK thread and leaves the answer in a shared reference that the
 * caller reads afterwards.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * getInstantUpdateOrWinnerInfo(): the instant updates and winners the user sees.
 */
class InstantInfoMapRunnable extends SdkTask {
    final InstantInfoMapTask task;
    final AtomicReference<Map<String, ApptimizeInstantUpdateOrWinnerInfo>> result;

    InstantInfoMapRunnable(InstantInfoMapTask task, AtomicReference<Map<String, ApptimizeInstantUpdateOrWinnerInfo>> result) {
        this.task = task;
        this.result = result;
    }

    @Override
    public void run() {
        // When the state cache's log call returns true, the call stops here and the reference
        // keeps whatever the caller put into it.
        if (Apptimize.stateCache != null && Apptimize.stateCache.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, "getInstantUpdateOrWinnerInfo")) {
            return;
        }
        ApptimizeSettings settings = Apptimize.settings;
        if (settings == null) {
            SdkLog.warningForced(Apptimize.TAG, "getInstantUpdateOrWinnerInfo: the SDK is not set up");
            return;
        }
        // Options are checked only once settings exist, and the map comes straight from the
        // settings.
        Apptimize.checkOptions(task.options, ApiMethod.GET_INSTANT_UPDATE_OR_WINNER_INFO);
        result.set(settings.getInstantUpdateInfos());
    }
}
