/*
 * Forwards a call with up to eight arguments to HookManager.invokeHook. The numeric method id is
 * first boxed as a Long and resolved through MethodIds.resolve.
 */
package com.apptimize;

public class TimedCallHelper {
  public static Object callWithTimestamp(Object thisObj, long methodId, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8) {
    return HookManager.invokeHook(thisObj, MethodIds.resolve(Long.valueOf(methodId)), arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8);
  }
}
