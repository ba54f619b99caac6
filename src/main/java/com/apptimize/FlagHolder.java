/*
 * Holds one mutable static int, starting at 0; never instantiated.
 */
package com.apptimize;

/**
 * Holds the static guard read by the attribute store loops; 0 lets them run through.
 */
final class FlagHolder {
    static int mode = 0;

    private FlagHolder() {
    }
}
