/*
 * Two kinds: an instant update, or a test's declared winner.
 */
package com.apptimize;

/** Kind of an {@link ApptimizeInstantUpdateOrWinnerInfo}. */
public enum UpdateKind {
    INSTANT_UPDATE,
    WINNER
}
