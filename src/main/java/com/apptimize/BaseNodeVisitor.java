/*
 * Lets subclasses handle every node kind through one method: all eight typed visit overloads pass
 * their node to visitNode as a ConditionNode and return true.
 */
package com.apptimize;

public abstract class BaseNodeVisitor implements NodeVisitor {
    public static int flags;

    /**
     * The single hook that receives a node of any of the eight kinds, so a subclass writes its
     * logic once and does not branch on type.
     */
    public abstract void visitNode(ConditionNode node);

    @Override
    public boolean visit(Traceable node) {
        visitNode(node);
        return true;
    }

    @Override
    public boolean visit(GroupNode groupNode) {
        visitNode(groupNode);
        return true;
    }

    @Override
    public boolean visit(VariantConfig variantConfig) {
        visitNode(variantConfig);
        return true;
    }

    @Override
    public boolean visit(ConfigRule rule) {
        visitNode(rule);
        return true;
    }

    @Override
    public boolean visit(AbVariant abVariant) {
        visitNode(abVariant);
        return true;
    }

    @Override
    public boolean visit(Field field) {
        visitNode(field);
        return true;
    }

    @Override
    public boolean visit(Action action) {
        visitNode(action);
        return true;
    }

    @Override
    public boolean visit(TargetingRule targetingRule) {
        visitNode(targetingRule);
        return true;
    }
}
