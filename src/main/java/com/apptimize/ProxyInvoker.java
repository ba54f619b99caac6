/*
 * Forwards a reflective call, with its receiver and eight argument slots, straight to
 * HookManager.invoke and returns that result unchanged.
 */
package com.apptimize;

import java.lang.reflect.Method;

public class ProxyInvoker {

    public static Object invoke(Object thisObject, Method method, Object arg0, Object arg1, Object arg2,
                                Object arg3, Object arg4, Object arg5, Object arg6, Object arg7) {
        return HookManager.invoke(thisObject, method, arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7);
    }

}
