/*
 * Wraps one enrolment listener and one test description in an SdkTask; running the task calls the
 * listener's onEnrolledInTest with that description, on whichever thread runs it.
 */
package com.apptimize;

/** Tells the enrolment listener, on the main thread, that the user was enrolled in a test. */
class EnrollmentNotifyTask extends SdkTask {
    final Apptimize.OnTestEnrollmentChangedListener listener;
    final ApptimizeTestInfo info;

    EnrollmentNotifyTask(ExperimentManager manager, Apptimize.OnTestEnrollmentChangedListener listener, ApptimizeTestInfo info) {
        this.listener = listener;
        this.info = info;
    }

    @Override
    public void run() {
        listener.onEnrolledInTest(info);
    }
}
