package com.apptimize;

/**
 * Loop guards read by BucketRangeList and AnyChildVisitor; false lets the loops run fully.
 */
final class ControlFlags {
    static boolean toggle = false;
    static boolean flowFlag = false;

    private ControlFlags() {
    }
}
