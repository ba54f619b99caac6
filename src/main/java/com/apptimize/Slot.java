package com.apptimize;

/**
 * One time slot of a {@link Bucket}'s statistics.
 */
class Slot {
}
