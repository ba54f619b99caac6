package com.apptimize;

public class ChildrenVisitor extends BaseNodeVisitor {
    private final NodeVisitor target;

    public ChildrenVisitor(NodeVisitor target2) {
        this.target = target2;
    }

    @Override
    public void visitNode(ConditionNode node) {
        boolean z = TraversalFlags.enabled;
        for (ConditionNode child : node.getChildren()) {
            child.matches(this.target);
            if (z) {
                break;
            }
        }
    }
}
