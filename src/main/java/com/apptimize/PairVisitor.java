/*
 * Applies two visitors to the same node, first and then second, by calling the node's matches with
 * each and ignoring the results.
 */
package com.apptimize;

public class PairVisitor extends BaseNodeVisitor {
    protected NodeVisitor first;
    protected NodeVisitor second;

    public PairVisitor(NodeVisitor first, NodeVisitor second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public void visitNode(ConditionNode node) {
        node.matches(this.first);
        node.matches(this.second);
    }
}
