package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * runTest(name, test): runs the code block of the variant the user is in (baseline when
 * not set up); a RuntimeException from the app's code is handed back to be rethrown.
 */
class TestRunnable extends SdkTask {
    final TestFailureTask outer;
    final AtomicReference<RuntimeException> result;

    TestRunnable(TestFailureTask outer, AtomicReference<RuntimeException> result) {
        this.outer = outer;
        this.result = result;
    }

    @Override
    public void run() {
        if (Apptimize.stateCache != null && Apptimize.stateCache.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, "runTest")) {
            result.set(ApptimizeSettings.invokeTestMethod(outer.test, null, outer.testName, null));
            return;
        }
        ApptimizeSettings settings = Apptimize.settings;
        if (settings == null) {
            SdkLog.warningForced(Apptimize.TAG, "runTest: the SDK is not set up");
            result.set(ApptimizeSettings.invokeTestMethod(outer.test, null, outer.testName, null));
            return;
        }
        Apptimize.checkOptions(outer.options, ApiMethod.RUN_TEST);
        result.set(settings.runTest(outer.testName, outer.test));
    }
}
