/*
 * Adapts the EnrollmentChangeListener callbacks to ExperimentManager's static notify methods,
 * passing each enroll or unenroll on together with the manager given at construction; it keeps no
 * other state.
 */
package com.apptimize;

/** Passes the enrolment changes found between two snapshots on to ExperimentManager's listeners. */
class DiffCallback implements EnrollmentChangeListener {
    final ExperimentManager manager;

    DiffCallback(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void unenroll(AbVariant variant, Apptimize.UnenrollmentReason reason) {
        ExperimentManager.notifyUnenrolled(manager, variant, reason);
    }

    @Override
    public void enroll(AbVariant variant) {
        ExperimentManager.notifyEnrolled(manager, variant);
    }
}
