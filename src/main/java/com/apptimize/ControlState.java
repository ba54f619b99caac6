package com.apptimize;

/**
 * Guard read by NamedValue; 0 keeps the values it reads.
 */
final class ControlState {
    static int mode = 0;

    private ControlState() {
    }
}
