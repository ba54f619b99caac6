/*
 * Always invokes the app's block on one of three paths, and stores the returned RuntimeException,
 * or null, in the reference shared with the TestFailureTask.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * runTest(name, test): runs the code block of the variant the user is in (baseline when
 * not set up); a RuntimeException from the app's code is handed back to be rethrown.
 */
class TestRunnable extends SdkTask {
    final TestFailureTask task;
    final AtomicReference<RuntimeException> result;

    TestRunnable(TestFailureTask task, AtomicReference<RuntimeException> result) {
        this.task = task;
        this.result = result;
    }

    @Override
    public void run() {
        if (Apptimize.stateCache != null && Apptimize.stateCache.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, "runTest")) {
            // Unlike getTestInfo, a true from stateCache.log does not skip the app's code:
            // invokeTestMethod still runs the block, passing null for both the settings and
            // variant arguments.
            result.set(ApptimizeSettings.invokeTestMethod(task.test, null, task.testName, null));
            return;
        }
        ApptimizeSettings settings = Apptimize.settings;
        if (settings == null) {
            SdkLog.warningForced(Apptimize.TAG, "runTest: the SDK is not set up");
            result.set(ApptimizeSettings.invokeTestMethod(task.test, null, task.testName, null));
            return;
        }
        // Options are checked only on the set-up path, right before settings.runTest chooses which
        // block to run.
        Apptimize.checkOptions(task.options, ApiMethod.RUN_TEST);
        result.set(settings.runTest(task.testName, task.test));
    }
}
