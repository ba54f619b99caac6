/*
 * Visitor that matches a node when any of its children matches the wrapped visitor, trying the
 * children in order and stopping at the first match; a node with no children gives false. With
 * ControlFlags.flowFlag set, which is read once per visit, only the first child is tried.
 */
package com.apptimize;

import java.util.Iterator;

public class AnyChildVisitor extends VisitorBase {
    private final NodeVisitor visitor;

    public AnyChildVisitor(NodeVisitor visitor) {
        this.visitor = visitor;
    }

    @Override
    public boolean visit(ConditionNode node) {
        boolean flowFlag = ControlFlags.flowFlag;
        Iterator<ConditionNode> it = node.getChildren().iterator();
        while (it.hasNext()) {
            if (it.next().matches(this.visitor)) {
                return true;
            }
            if (flowFlag) {
                break;
            }
        }
        return false;
    }
}
