/*
 * Holds one mutable static boolean, false at class load; the private constructor blocks instances.
 */
package com.apptimize;

/**
 * Opaque static flag read by ValueComparator and Base64OutputStream; it stays false.
 */
final class VisitorFlags {
    static boolean enabled = false;

    private VisitorFlags() {
    }
}
