/*
 * Every visit overload first hands the node to the delegate through node.matches. For
 * VariantConfig and Action nodes that result is also combined with accept, which returns false
 * here, so a subclass must override accept to let the walk enter those subtrees.
 */
package com.apptimize;

/**
 * A visitor that Traceable.addFilter walks over the metadata tree: each node it reaches is
 * handed on to the wrapped visitor, and the filter decides whether the walk enters the
 * node's children. Variant and action subtrees are entered only when accept() says so.
 */
class NodeFilter implements NodeVisitor {
    final NodeVisitor delegate;

    NodeFilter(NodeVisitor delegate) {
        this.delegate = delegate;
    }

    /** Whether the walk enters this variant's rules. */
    public boolean accept(VariantConfig variant) {
        return false;
    }

    /** Whether the walk enters this action's children. */
    public boolean accept(Action action) {
        return false;
    }

    @Override
    public boolean visit(Traceable node) {
        return node.matches(delegate);
    }

    @Override
    public boolean visit(GroupNode node) {
        return node.matches(delegate);
    }

    @Override
    public boolean visit(VariantConfig node) {
        // The && short-circuits: accept is asked only when the delegate has already agreed, so a
        // false from the delegate gives false without calling accept.
        return node.matches(delegate) && accept(node);
    }

    @Override
    public boolean visit(ConfigRule node) {
        return node.matches(delegate);
    }

    @Override
    public boolean visit(AbVariant node) {
        return node.matches(delegate);
    }

    @Override
    public boolean visit(Field node) {
        return node.matches(delegate);
    }

    @Override
    public boolean visit(Action node) {
        return node.matches(delegate) && accept(node);
    }

    @Override
    public boolean visit(TargetingRule node) {
        return node.matches(delegate);
    }
}
