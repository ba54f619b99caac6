/*
 * Collects the owner's methods by name and registers them with the EventSender through
 * DispatcherBuilder, which yields a session id. It returns a RemoteCaller bound to that session.
 * The checksum comes from the owner when it is a SyncManager and is 0 otherwise, and is read
 * lazily on each report.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/** Binds methods of an owner by name and builds the fire-and-forget caller of them (RemoteCaller). */
public class ReporterBuilder {
    private final Object owner;
    private final Map<String, Method> methods = new HashMap<String, Method>();

    public ReporterBuilder(Object owner) {
        this.owner = owner;
    }

    public ReporterBuilder withMethod(String name, Method method) {
        // Registering a name again replaces the earlier method.
        methods.put(name, method);
        return this;
    }

    public RemoteCaller build(EventSender sender) {
        String sessionId = DispatcherBuilder.register(sender, owner, methods);
        ChecksumSource checksumSource = () -> owner instanceof SyncManager ? ((SyncManager) owner).getChecksum() : 0L;
        return new RemoteCaller(checksumSource, new CallDispatcher(sender, sessionId));
    }
}
