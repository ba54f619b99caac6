package com.apptimize;

public abstract class BaseNodeVisitor implements Event2 {
    public static int flags;

    public abstract void visitNode(ConfigItem configItem);

    @Override
    public boolean visit(Traceable t) {
        visitNode((ConfigItem) t);
        return true;
    }

    @Override
    public boolean visit(GroupNode groupNode) {
        visitNode((ConfigItem) groupNode);
        return true;
    }

    @Override
    public boolean visit(VariantConfig variantConfig) {
        visitNode((ConfigItem) variantConfig);
        return true;
    }

    @Override
    public boolean visit(ImageNode imageNode) {
        visitNode((ConfigItem) imageNode);
        return true;
    }

    @Override
    public boolean visit(AbVariant abVariant) {
        visitNode((ConfigItem) abVariant);
        return true;
    }

    @Override
    public boolean visit(Field field) {
        visitNode((ConfigItem) field);
        return true;
    }

    @Override
    public boolean visit(Action action) {
        visitNode((ConfigItem) action);
        return true;
    }

    @Override
    public boolean visit(TargetingRule targetingRule) {
        visitNode((ConfigItem) targetingRule);
        return true;
    }
}
