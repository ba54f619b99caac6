/*
 * Accepts every variant config and every action, passing the given NodeVisitor delegate up to
 * NodeFilter.
 */
package com.apptimize;

final class AcceptAllFilter extends NodeFilter {

    AcceptAllFilter(NodeVisitor delegate) {
        super(delegate);
    }

    @Override
    public boolean accept(VariantConfig variant) {
        return true;
    }

    @Override
    public boolean accept(Action action) {
        return true;
    }

}
