package com.apptimize;

public abstract class BaseNodeVisitor implements NodeVisitor {
    public static int flags;

    public abstract void visitNode(ConditionNode configItem);

    @Override
    public boolean visit(Traceable t) {
        visitNode((ConditionNode) t);
        return true;
    }

    @Override
    public boolean visit(GroupNode groupNode) {
        visitNode((ConditionNode) groupNode);
        return true;
    }

    @Override
    public boolean visit(VariantConfig variantConfig) {
        visitNode((ConditionNode) variantConfig);
        return true;
    }

    @Override
    public boolean visit(ConfigRule imageNode) {
        visitNode((ConditionNode) imageNode);
        return true;
    }

    @Override
    public boolean visit(AbVariant abVariant) {
        visitNode((ConditionNode) abVariant);
        return true;
    }

    @Override
    public boolean visit(Field field) {
        visitNode((ConditionNode) field);
        return true;
    }

    @Override
    public boolean visit(Action action) {
        visitNode((ConditionNode) action);
        return true;
    }

    @Override
    public boolean visit(TargetingRule targetingRule) {
        visitNode((ConditionNode) targetingRule);
        return true;
    }
}
