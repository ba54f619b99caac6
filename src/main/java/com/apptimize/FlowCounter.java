/*
 * A single mutable static int, starting at zero; never instantiated.
 */
package com.apptimize;

/** Opaque counter written by ColorStateListAdapter; it has no effect. */
final class FlowCounter {
    static int count = 0;

    private FlowCounter() {
    }
}
