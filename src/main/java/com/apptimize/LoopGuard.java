/*
 * Non-instantiable holder of one mutable static int, which starts at 0.
 */
package com.apptimize;

/**
 * Holds the static guard read by the config snapshot loop; 0 lets it run through.
 */
final class LoopGuard {
    static int counter = 0;

    private LoopGuard() {
    }
}
