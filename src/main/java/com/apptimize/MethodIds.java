/*
 * Process-wide registry: register hands out ids from an AtomicLong, starting at 1, and resolve
 * maps an id back to its Method.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Numbers the watched methods, so that a trampoline can name its method by id.
 */
final class MethodIds {
    private static final Map<Long, Method> methods = new ConcurrentHashMap<Long, Method>();
    private static final AtomicLong nextId = new AtomicLong();

    private MethodIds() {
    }

    static long register(Method method) {
        long id = nextId.incrementAndGet();
        methods.put(id, method);
        return id;
    }

    static Method resolve(Long id) {
        // An unknown id gives null; a null id makes ConcurrentHashMap throw NullPointerException.
        return methods.get(id);
    }
}
