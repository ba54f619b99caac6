/*
 * Holds one process-wide static switch, false by default; the class cannot be instantiated.
 */
package com.apptimize;

/**
 * Guard read by ChildrenVisitor; false lets it visit every child.
 */
final class TraversalFlags {
    static boolean enabled = false;

    private TraversalFlags() {
    }
}
