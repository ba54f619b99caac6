/*
 * Double-dispatch visitor with one boolean overload per node type. Each return value tells the
 * walk whether to go on into that node.
 */
package com.apptimize;

/**
 * Visitor over the nodes of the metadata tree. Each node's
 * {@link ConditionNode#matches(NodeVisitor)} calls the overload for its own type.
 */
public interface NodeVisitor {
    boolean visit(Traceable node);

    boolean visit(GroupNode node);

    boolean visit(VariantConfig node);

    boolean visit(ConfigRule node);

    boolean visit(AbVariant node);

    boolean visit(Field node);

    boolean visit(Action node);

    boolean visit(TargetingRule node);
}
