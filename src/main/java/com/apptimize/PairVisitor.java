package com.apptimize;

public class PairVisitor extends BaseNodeVisitor {
    protected Event2 first;
    protected Event2 second;

    public PairVisitor(Event2 first2, Event2 second2) {
        this.first = first2;
        this.second = second2;
    }

    @Override
    public void visitNode(ConditionNode node) {
        node.matches(this.first);
        node.matches(this.second);
    }
}
