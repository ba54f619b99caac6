/*
 * Keeps the factory, the binding and the method fixed at registration, and afterCall forwards the
 * called object together with them to the factory.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * Run after app code has called a watched property setter: passes the view, the binding
 * and the method to the tracker factory, so the view's override is applied again.
 */
class HookCallback {
    private final ElementFactory factory;
    private final ViewBinding<?, ?, ?> binding;
    private final Method method;

    HookCallback(ElementFactory factory, ViewBinding<?, ?, ?> binding, Method method) {
        this.factory = factory;
        this.binding = binding;
        this.method = method;
    }

    void afterCall(Object thisObject, Object[] args) {
        factory.onBindingInvoked(thisObject, binding, method);
    }
}
