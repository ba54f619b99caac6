/*
 * Two callbacks: one for a variant the user left, with the reason, and one for a variant joined;
 * DiffCallback implements them.
 */
package com.apptimize;

/** Receives the enrolment changes found by ExperimentSnapshot.notifyChanges. */
public interface EnrollmentChangeListener {
    void unenroll(AbVariant variant, Apptimize.UnenrollmentReason reason);

    void enroll(AbVariant variant);
}
