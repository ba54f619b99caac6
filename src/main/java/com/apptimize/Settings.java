/*
 * Static-only holder of two process-wide switches; the private constructor prevents instances.
 */
package com.apptimize;

/**
 * Opaque static flags read by loops in JsonUtils, StreamUtils and DelayedScheduler; both stay false so the loops run in full.
 */
final class Settings {
    static boolean flag = false;
    static boolean fastExit = false;

    private Settings() {
    }
}
