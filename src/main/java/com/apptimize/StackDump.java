/*
 * Immutable result of a stack capture that keeps the filtered threads' text and count apart from
 * those of all other threads.
 */
package com.apptimize;

/**
 * The stacks captured for a hang: the requested threads (and the watchdog's) apart from all others.
 */
class StackDump {
    private final String filteredStacks;
    private final int filteredCount;
    private final String otherStacks;
    private final int otherCount;

    StackDump(String filteredStacks, int filteredCount, String otherStacks, int otherCount) {
        this.filteredStacks = filteredStacks;
        this.filteredCount = filteredCount;
        this.otherStacks = otherStacks;
        this.otherCount = otherCount;
    }

    @Override
    public String toString() {
        // Counts 2 and 5 render as a "2 threads:" line, the filtered stacks, a line break, a "5
        // other threads:" line, and then the other stacks.
        return filteredCount + " threads:\n" + filteredStacks + "\n" + otherCount + " other threads:\n" + otherStacks;
    }
}
