/*
 * Visits a node by passing its target visitor to the node's children, calling matches on each
 * child with that target; going deeper is left to the target.
 */
package com.apptimize;

public class ChildrenVisitor extends BaseNodeVisitor {
    private final NodeVisitor target;

    public ChildrenVisitor(NodeVisitor target) {
        this.target = target;
    }

    @Override
    public void visitNode(ConditionNode node) {
        boolean traversalFlag = TraversalFlags.enabled;
        for (ConditionNode child : node.getChildren()) {
            child.matches(this.target);
            if (traversalFlag) {
                break;
            }
        }
    }
}
