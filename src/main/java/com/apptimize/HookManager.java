/*
 * Static registry keyed by Method, holding hook callbacks and at most one result-replacing handler
 * per method. A call that enters through invoke or invokeHook is unpacked from its eight argument
 * slots and run by reflection. Its result then goes to InvokeMethodTask, whose return value
 * becomes the caller's result. dispatchCall applies the override first and the callbacks after it.
 * A shared counter marks when any such call is in progress and is read through hasActiveCalls.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * STAND-IN. Re-routing framework methods (view setters, the stack-trace getters) to the
 * trampolines at run time needs native method hooking, which this project cannot have.
 * This class keeps the same calls as a plain registry: hooks and overrides are recorded,
 * and a call that does come through a trampoline ({@link ProxyInvoker},
 * {@link TimedCallHelper}) runs the original method, then the registered override and
 * callbacks. No framework method is actually re-routed, so an app call to a setter does not
 * re-apply an override by itself; overrides are applied when the view is tracked.
 */
final class HookManager {

    static final String THROWABLE_METHOD_NAME = "getStackTrace";

    /**
     * CopyOnWriteArrayList values let dispatchCall iterate a method's callbacks while another
     * thread adds one.
     */
    private static final Map<Method, List<HookCallback>> hooks = new ConcurrentHashMap<Method, List<HookCallback>>();
    /**
     * At most one handler per method; registering again replaces the earlier one.
     */
    private static final Map<Method, MethodHandler> overrides = new ConcurrentHashMap<Method, MethodHandler>();
    private static final AtomicInteger activeCalls = new AtomicInteger();

    private HookManager() {
    }

    /** Records a callback to run after each call of the method. */
    static void registerHookIfStarted(Method method, HookCallback callback) {
        List<HookCallback> callbacks = hooks.get(method);
        if (callbacks == null) {
            callbacks = new CopyOnWriteArrayList<HookCallback>();
            hooks.put(method, callbacks);
        }
        callbacks.add(callback);
    }

    /** Records a handler that may replace the method's result. */
    static void registerOverride(Method method, MethodHandler handler) {
        overrides.put(method, handler);
    }

    /** Trampoline entry: calls the original method, then the override and the callbacks. */
    static Object invoke(Object self, Method method, Object a0, Object a1, Object a2, Object a3,
                         Object a4, Object a5, Object a6, Object a7) {
        return callThrough(self, method, new Object[]{a0, a1, a2, a3, a4, a5, a6, a7});
    }

    /** Trampoline entry for methods identified by id (see {@link MethodIds}). */
    static Object invokeHook(Object self, Method method, Object a1, Object a2, Object a3, Object a4,
                             Object a5, Object a6, Object a7, Object a8) {
        // Same as invoke; only the parameter names differ.
        return callThrough(self, method, new Object[]{a1, a2, a3, a4, a5, a6, a7, a8});
    }

    private static Object callThrough(Object self, Method method, Object[] slots) {
        // Only the first N slots are used, where N is the parameter count. A two-parameter method
        // takes a0 and a1 and drops the rest, and a method with more than eight parameters makes
        // arraycopy throw.
        Object[] args = new Object[method.getParameterTypes().length];
        System.arraycopy(slots, 0, args, 0, args.length);
        Object result;
        // Counted while the original method runs, and released in finally even when the method
        // throws.
        activeCalls.incrementAndGet();
        try {
            method.setAccessible(true);
            result = method.invoke(self, args);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            // Unwraps the reflective wrapper so the caller sees the method's own unchecked
            // exception or error; a checked cause is wrapped in IllegalStateException.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        } finally {
            activeCalls.decrementAndGet();
        }
        // Reached only after a normal return; whatever InvokeMethodTask returns is what the
        // trampoline returns.
        return new InvokeMethodTask(method, self, args, result).run(result);
    }

    /** Runs the override (which may replace the result) and the callbacks of a call that has returned. */
    static Object dispatchCall(Object self, Method method, Object result, Object[] args) {
        activeCalls.incrementAndGet();
        try {
            MethodHandler handler = overrides.get(method);
            if (handler != null) {
                // The override receives the original result, and its return value replaces that
                // result before the callbacks run.
                result = handler.invoke(method, self, result);
            }
            List<HookCallback> callbacks = hooks.get(method);
            if (callbacks != null) {
                for (HookCallback callback : callbacks) {
                    // Callbacks get the arguments but not the result, and cannot change what is
                    // returned.
                    callback.afterCall(self, args);
                }
            }
            return result;
        } finally {
            activeCalls.decrementAndGet();
        }
    }

    /** Whether a hooked call is being dispatched right now. */
    static boolean hasActiveCalls() {
        // True on any thread while at least one call on any thread is inside callThrough or
        // dispatchCall.
        return activeCalls.get() > 0;
    }

    /**
     * Opens a section that reflects on framework internals. Without native support no access
     * is widened; plain reflection is used as is, so the section may always proceed.
     */
    static boolean isProviderActive() {
        return true;
    }

    /** Closes the section opened by {@link #isProviderActive()}. */
    static void shutdownProvider() {
    }
}
