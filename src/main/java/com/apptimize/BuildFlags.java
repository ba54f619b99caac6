/*
 * Holds two mutable static flags, both false unless set elsewhere.
 */
package com.apptimize;

/**
 * Loop guards read by the metadata and fetch code; false lets the loops run fully.
 */
final class BuildFlags {
    static boolean flag = false;
    static boolean flowFlag = false;

    private BuildFlags() {
    }
}
