/*
 * Carries one listener, test info and reason from construction to run, where it makes a single
 * onUnenrolledInTest call. The references are fixed at construction, so a later change to the
 * caller's fields is not seen.
 */
package com.apptimize;

/** Tells the enrolment listener, on the main thread, that the user left a test and why. */
class NotifyUnenrolledTask extends SdkTask {
    final Apptimize.OnTestEnrollmentChangedListener listener;
    final ApptimizeTestInfo info;
    final Apptimize.UnenrollmentReason reason;

    NotifyUnenrolledTask(ExperimentManager manager, Apptimize.OnTestEnrollmentChangedListener listener,
                         ApptimizeTestInfo info, Apptimize.UnenrollmentReason reason) {
        this.listener = listener;
        this.info = info;
        this.reason = reason;
    }

    @Override
    public void run() {
        listener.onUnenrolledInTest(info, reason);
    }
}
