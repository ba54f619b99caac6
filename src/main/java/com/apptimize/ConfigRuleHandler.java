/*
 * Adapts NodeVisitor so that a subclass only has to write onConfigRule.
 */
package com.apptimize;

/**
 * A visitor that only handles {@link ConfigRule} nodes; every other node is
 * passed over.
 */
abstract class ConfigRuleHandler implements NodeVisitor {

    ConfigRuleHandler() {
    }

    public abstract boolean onConfigRule(ConfigRule rule);

    @Override
    public boolean visit(ConfigRule node) {
        // The result comes straight from the subclass, so this is the only place this visitor can
        // return false.
        return onConfigRule(node);
    }

    @Override
    public boolean visit(Traceable node) {
        // Every kind of node other than ConfigRule answers true without being inspected.
        return true;
    }

    @Override
    public boolean visit(GroupNode node) {
        return true;
    }

    @Override
    public boolean visit(VariantConfig node) {
        return true;
    }

    @Override
    public boolean visit(AbVariant node) {
        return true;
    }

    @Override
    public boolean visit(Field node) {
        return true;
    }

    @Override
    public boolean visit(Action node) {
        return true;
    }

    @Override
    public boolean visit(TargetingRule node) {
        return true;
    }
}
