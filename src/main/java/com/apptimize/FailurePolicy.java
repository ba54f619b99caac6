/*
 * A two-way choice, CONTINUE or ABORT, for how a failed per-key fetch is treated.
 */
package com.apptimize;

/**
 * Whether a failed per-key rollout fetch still counts toward completing a {@link RolloutFetcher} run.
 */
enum FailurePolicy {
    CONTINUE,
    ABORT
}
