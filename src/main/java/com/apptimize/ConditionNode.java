/*
 * Contract for a tree node that tests itself through a visitor and exposes its child nodes.
 */
package com.apptimize;

import java.util.List;

public interface ConditionNode {
    boolean matches(NodeVisitor visitor);
    List<ConditionNode> getChildren();
}
