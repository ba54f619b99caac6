package com.apptimize;

/** Decides how RolloutManager assigns the device. */
public interface RolloutCondition {
    /** True when the stage is decided without bucketing (stored state, else eligibility alone). */
    boolean skipsBucketing();

    /** True when the device may take part in the rollout. */
    boolean isEligible();
}
