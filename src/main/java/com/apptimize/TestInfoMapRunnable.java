/*
 * Holds the body of getTestInfo, which TestInfoMapTask runs through Dispatcher: it checks the
 * call's options, then stores the settings' test infos in the AtomicReference it shares with that
 * task.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * getTestInfo(): the tests the user is enrolled in, by test name.
 */
class TestInfoMapRunnable extends SdkTask {
    final TestInfoMapTask task;
    final AtomicReference<Map<String, ApptimizeTestInfo>> result;

    TestInfoMapRunnable(TestInfoMapTask task, AtomicReference<Map<String, ApptimizeTestInfo>> result) {
        this.task = task;
        this.result = result;
    }

    @Override
    public void run() {
        // When stateCache.log returns true the method returns before storing anything, so the
        // caller reads null.
        if (Apptimize.stateCache != null && Apptimize.stateCache.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, "getTestInfo")) {
            return;
        }
        ApptimizeSettings settings = Apptimize.settings;
        if (settings == null) {
            SdkLog.warningForced(Apptimize.TAG, "getTestInfo: the SDK is not set up");
            return;
        }
        // Options are validated before the read; when the SDK is not set up the reference stays
        // null.
        Apptimize.checkOptions(task.options, ApiMethod.GET_TEST_INFO);
        result.set(settings.getTestInfos());
    }
}
