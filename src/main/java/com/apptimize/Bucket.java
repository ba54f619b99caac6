/*
 * Holds one named bucket's start time, hit and miss counts, and a slot array sized by
 * BucketTracker.slotCount at construction.
 */
package com.apptimize;

class Bucket {
    String name;
    long startTime;
    int hits;
    int misses;
    Slot[] slots;

    Bucket(long startTime, String name) {
        slots = new Slot[BucketTracker.slotCount];
        hits = 0;
        misses = 0;
        this.startTime = startTime;
        this.name = name;
    }

    @Override
    public String toString() {
        return "" + startTime + " " + hits + " " + misses;
    }
}
