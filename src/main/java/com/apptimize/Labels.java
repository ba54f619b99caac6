/*
 * A holder that cannot be instantiated; its only member is the TAG constant.
 */
package com.apptimize;

/**
 * Log tags shared by several classes.
 */
final class Labels {
    static final String TAG = "Metadata";

    private Labels() {
    }
}
