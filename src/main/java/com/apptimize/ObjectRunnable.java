/*
 * Looks up one user attribute, named by task.attributeName, in Apptimize.settings and stores it in
 * result. When stateCache.log returns true or settings is null, the task returns early and result
 * keeps whatever it already held.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * getUserAttribute(name): the value of one user attribute.
 */
class ObjectRunnable extends SdkTask {
    final ObjectTask task;
    final AtomicReference<Object> result;

    ObjectRunnable(ObjectTask task, AtomicReference<Object> result) {
        this.task = task;
        this.result = result;
    }

    @Override
    public void run() {
        if (Apptimize.stateCache != null && Apptimize.stateCache.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, "getUserAttribute")) {
            return;
        }
        // Read once into a local, so the null check and the lookup use the same object.
        ApptimizeSettings settings = Apptimize.settings;
        if (settings == null) {
            SdkLog.warningForced(Apptimize.TAG, "getUserAttribute: the SDK is not set up");
            return;
        }
        result.set(settings.getUserAttribute(task.attributeName));
    }
}
