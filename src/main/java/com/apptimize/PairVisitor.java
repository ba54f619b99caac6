package com.apptimize;

public class PairVisitor extends BaseNodeVisitor {
    protected NodeVisitor first;
    protected NodeVisitor second;

    public PairVisitor(NodeVisitor first2, NodeVisitor second2) {
        this.first = first2;
        this.second = second2;
    }

    @Override
    public void visitNode(ConditionNode node) {
        node.matches(this.first);
        node.matches(this.second);
    }
}
