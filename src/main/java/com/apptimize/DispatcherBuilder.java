/*
 * withMethod collects name-to-Method bindings for one builder, and build registers them and wraps
 * the sender and session id in a CallDispatcher. Registration goes through a static map keyed by
 * the owner's class name, so every builder for owners of the same class adds into one shared set,
 * and the sender receives a copy of that merged set. Owners that are not SyncManagers get a
 * session id but are not registered.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Binds methods of an owner by name, so that other processes can replay them on it, and builds
 * the CallDispatcher that sends the owner's calls. The owner's session is named after its class.
 */
public class DispatcherBuilder {
    /** Methods bound so far by session, merged across the builders of one owner. */
    private static final Map<String, Map<String, Method>> methodsBySession = new HashMap<String, Map<String, Method>>();

    private final Object owner;
    private final Map<String, Method> methods = new HashMap<String, Method>();

    public DispatcherBuilder(Object owner) {
        this.owner = owner;
    }

    public DispatcherBuilder withMethod(String name, Method method) {
        methods.put(name, method);
        return this;
    }

    public CallDispatcher build(EventSender sender) {
        return new CallDispatcher(sender, register(sender, owner, methods));
    }

    /** Registers the owner's methods with the sender (when the owner is a SyncManager); returns the session id. */
    static String register(EventSender sender, Object owner, Map<String, Method> methods) {
        // Two owners of the same class get the same session id and share one merged method map.
        String sessionId = owner.getClass().getName();
        if (owner instanceof SyncManager) {
            Map<String, Method> merged;
            synchronized (methodsBySession) {
                merged = methodsBySession.get(sessionId);
                if (merged == null) {
                    merged = new HashMap<String, Method>();
                    methodsBySession.put(sessionId, merged);
                }
                // A name bound again replaces the earlier Method for the whole session.
                merged.putAll(methods);
                // The sender gets the copy taken under the lock, so later merges do not change a
                // map it already holds.
                merged = new HashMap<String, Method>(merged);
            }
            sender.register(sessionId, (SyncManager) owner, merged);
        }
        return sessionId;
    }
}
