/*
 * Holds one test enrollment as an immutable snapshot, filled through a thirteen-argument
 * constructor and read through getters. Two getters expose fields under other names:
 * getTestEnrolledDate returns lastUpdateDate and getVariantStartedDate returns participationDate.
 * Nothing is checked, so the boxed ids and the dates may be null. The primitive enrolledVariantId,
 * cycle and participations always carry a value.
 */
package com.apptimize;

import java.util.Date;

/** What the app may know about one test the user is enrolled in. */
public class ApptimizeTestInfo {
    private final String testName;
    private final Long testId;
    private final Date testStartedDate;
    private final String enrolledVariantName;
    private final Long enrolledVariantUnitId;
    private final Date lastUpdateDate;
    private final Date participationDate;
    private final boolean userHasParticipated;
    /**
     * Primitive, unlike testId, so the variant id can never be null here.
     */
    private final long enrolledVariantId;
    private final int cycle;
    private final int participations;
    private final String customerUserId;
    private final String anonymousUserId;

    public ApptimizeTestInfo(String testName, Long testId, Date testStartedDate, String enrolledVariantName,
                             Long enrolledVariantUnitId, Date lastUpdateDate, Date participationDate,
                             boolean userHasParticipated, long enrolledVariantId, int cycle, int participations,
                             String customerUserId, String anonymousUserId) {
        this.testName = testName;
        this.testId = testId;
        this.testStartedDate = testStartedDate;
        this.enrolledVariantName = enrolledVariantName;
        this.enrolledVariantUnitId = enrolledVariantUnitId;
        this.lastUpdateDate = lastUpdateDate;
        this.participationDate = participationDate;
        this.userHasParticipated = userHasParticipated;
        this.enrolledVariantId = enrolledVariantId;
        this.cycle = cycle;
        this.participations = participations;
        this.customerUserId = customerUserId;
        this.anonymousUserId = anonymousUserId;
    }

    public String getTestName() {
        return testName;
    }

    public Long getTestId() {
        return testId;
    }

    public Date getTestStartedDate() {
        return testStartedDate;
    }

    public String getEnrolledVariantName() {
        return enrolledVariantName;
    }

    public long getEnrolledVariantId() {
        return enrolledVariantId;
    }

    /**
     * The enrollment date reported here is the lastUpdateDate given to the constructor.
     */
    public Date getTestEnrolledDate() {
        return lastUpdateDate;
    }

    /**
     * The variant start date reported here is the participationDate given to the constructor.
     */
    public Date getVariantStartedDate() {
        return participationDate;
    }

    public boolean userHasParticipated() {
        return userHasParticipated;
    }

    public int getCycle() {
        return cycle;
    }

    public int getParticipations() {
        return participations;
    }

    public String getCustomerUserId() {
        return customerUserId;
    }

    public String getAnonymousUserId() {
        return anonymousUserId;
    }

    /**
     * Formats as name/variant (testId/variantId), for example "Onboarding/B (12/340)". A null name
     * or testId prints as the word null through string concatenation.
     */
    @Override
    public String toString() {
        return testName + "/" + enrolledVariantName + " (" + testId + "/" + enrolledVariantId + ")";
    }
}
