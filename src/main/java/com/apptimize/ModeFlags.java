/*
 * Holder that cannot be instantiated, with one mutable static int that starts at 0.
 */
package com.apptimize;

/** Opaque switch read by CallerChecker; it stays 0 so that the code runs as written. */
final class ModeFlags {
    static int value = 0;

    private ModeFlags() {
    }
}
