package com.apptimize;

public abstract class VisitorBase implements Event2 {
    public abstract boolean visit(ConfigItem node);

    @Override
    public boolean visit(Traceable node) {
        return visit((ConfigItem) node);
    }

    @Override
    public boolean visit(GroupNode node) {
        return visit((ConfigItem) node);
    }

    @Override
    public boolean visit(VariantConfig node) {
        return visit((ConfigItem) node);
    }

    @Override
    public boolean visit(ConfigRule node) {
        return visit((ConfigItem) node);
    }

    @Override
    public boolean visit(AbVariant node) {
        return visit((ConfigItem) node);
    }

    @Override
    public boolean visit(BuildFlags node) {
        return visit((ConfigItem) node);
    }

    @Override
    public boolean visit(Action node) {
        return visit((ConfigItem) node);
    }

    @Override
    public boolean visit(TargetingRule targetingRule) {
        return visit((ConfigItem) targetingRule);
    }
}
