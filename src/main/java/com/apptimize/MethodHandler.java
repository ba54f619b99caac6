/*
 * Callback taking a reflected method, its target and arguments, and returning a result.
 */
package com.apptimize;

import java.lang.reflect.Method;

interface MethodHandler {
    Object invoke(Method method, Object target, Object arguments);
}
