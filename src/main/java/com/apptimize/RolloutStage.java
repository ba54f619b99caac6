/*
 * Rollout stages of the device, each with the integer code it is persisted under and a bucket
 * fraction. UNSET's code -1 lies outside the 0 to 4 range of the other stages. Only ROLLING_OUT
 * (0.5) and ENABLED (0.25) have a nonzero fraction.
 */
package com.apptimize;

/**
 * Rollout state of this device, with the code it is stored under and, for the stages a bucket
 * decides, the share of devices whose bucket falls below it.
 */
public enum RolloutStage {
    UNSET(-1, 0.0),
    EXCLUDED(0, 0.0),
    NOT_IN_BUCKET(1, 0.0),
    ROLLING_OUT(2, 0.5),
    ENABLED(3, 0.25),
    DISABLED(4, 0.0);

    private final int value;
    private final double fraction;

    RolloutStage(int value, double fraction) {
        this.value = value;
        this.fraction = fraction;
    }

    /** The code the stage is stored under. */
    public int getValue() {
        return value;
    }

    /** Share of devices (0..1) in this stage's bucket. */
    public double getFraction() {
        return fraction;
    }
}
