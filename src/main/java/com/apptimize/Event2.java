package com.apptimize;

/**
 * Visitor over the nodes of the metadata tree. Each node's
 * {@link ConditionNode#matches(Event2)} calls the overload for its own type.
 */
public interface Event2 {
    boolean visit(Traceable node);

    boolean visit(GroupNode node);

    boolean visit(VariantConfig node);

    boolean visit(ConfigRule node);

    boolean visit(AbVariant node);

    boolean visit(Field node);

    boolean visit(Action node);

    boolean visit(TargetingRule node);
}
