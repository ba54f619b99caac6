/*
 * Holds the body of track, dispatched by TrackTask: it passes the event name to the
 * ExperimentManager. The event is dropped when stateCache.log returns true or the SDK is not set
 * up.
 */
package com.apptimize;

/**
 * track(eventName): records that the named event happened.
 */
class TrackRunnable extends SdkTask {
    final TrackTask task;

    TrackRunnable(TrackTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (Apptimize.stateCache != null && Apptimize.stateCache.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, "track")) {
            return;
        }
        ApptimizeSettings settings = Apptimize.settings;
        if (settings == null) {
            SdkLog.warningForced(Apptimize.TAG, "track: the SDK is not set up");
            return;
        }
        settings.getExperimentManager().trackEvent(task.eventName);
    }
}
