/*
 * Routes the eight node-specific visit overloads into one abstract visit(ConditionNode), so a
 * subclass handles every node kind here in one method and each overload returns its boolean. Each
 * cast throws ClassCastException at run time if the node passed in is not a ConditionNode.
 */
package com.apptimize;

public abstract class VisitorBase implements NodeVisitor {
    public abstract boolean visit(ConditionNode node);

    @Override
    public boolean visit(Traceable node) {
        return visit((ConditionNode) node);
    }

    @Override
    public boolean visit(GroupNode node) {
        return visit((ConditionNode) node);
    }

    @Override
    public boolean visit(VariantConfig node) {
        return visit((ConditionNode) node);
    }

    @Override
    public boolean visit(ConfigRule node) {
        return visit((ConditionNode) node);
    }

    @Override
    public boolean visit(AbVariant node) {
        return visit((ConditionNode) node);
    }

    @Override
    public boolean visit(Field node) {
        return visit((ConditionNode) node);
    }

    @Override
    public boolean visit(Action node) {
        return visit((ConditionNode) node);
    }

    @Override
    public boolean visit(TargetingRule targetingRule) {
        return visit((ConditionNode) targetingRule);
    }
}
