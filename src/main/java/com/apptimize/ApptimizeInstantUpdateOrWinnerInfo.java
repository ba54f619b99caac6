/*
 * Holds one applied instant update or experiment winner as an immutable value: all nine values are
 * set once in the constructor and read back through getters. The constructor checks nothing, so
 * any reference field may be null. The type is the only field with logic behind it:
 * isInstantUpdate tests it against UpdateKind.INSTANT_UPDATE to tell which of the two id/name
 * pairs describes this entry.
 */
package com.apptimize;

import java.util.Date;

/** Describes one instant update or experiment winner applied to the user. */
public class ApptimizeInstantUpdateOrWinnerInfo {
    /**
     * isInstantUpdate compares this by identity, so a null type makes it return false.
     */
    private final UpdateKind type;
    private final Long instantUpdateId;
    private final String instantUpdateName;
    private final Long winningVariantId;
    private final String winningExperimentName;
    /**
     * Both Date objects are stored and returned as given, so a caller that mutates a returned Date
     * changes what later getters return.
     */
    private final Date startDate;
    private final Date endDate;
    private final String customerUserId;
    private final String anonymousUserId;

    public ApptimizeInstantUpdateOrWinnerInfo(UpdateKind type, Long instantUpdateId, String instantUpdateName,
                                              Long winningVariantId, String winningExperimentName,
                                              Date startDate, Date endDate,
                                              String customerUserId, String anonymousUserId) {
        this.type = type;
        this.instantUpdateId = instantUpdateId;
        this.instantUpdateName = instantUpdateName;
        this.winningVariantId = winningVariantId;
        this.winningExperimentName = winningExperimentName;
        this.startDate = startDate;
        this.endDate = endDate;
        this.customerUserId = customerUserId;
        this.anonymousUserId = anonymousUserId;
    }

    public UpdateKind getType() {
        return type;
    }

    public boolean isInstantUpdate() {
        return type == UpdateKind.INSTANT_UPDATE;
    }

    public Long getInstantUpdateId() {
        return instantUpdateId;
    }

    public String getInstantUpdateName() {
        return instantUpdateName;
    }

    public Long getWinningVariantId() {
        return winningVariantId;
    }

    public String getWinningExperimentName() {
        return winningExperimentName;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getCustomerUserId() {
        return customerUserId;
    }

    public String getAnonymousUserId() {
        return anonymousUserId;
    }
}
