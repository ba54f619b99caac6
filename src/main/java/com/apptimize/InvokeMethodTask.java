/*
 * Carries a reflected method call, its receiver, its arguments and a result value. compute logs
 * the method, receiver and arguments under a decoded label. It then returns whatever
 * HookManager.dispatchCall produces for them.
 */
package com.apptimize;

import java.lang.reflect.Method;

final class InvokeMethodTask extends SafeTask<Object> {
  private final static String label = decode("");

  // Reverses the XOR encoding of a string literal.
  private static String decode(String encoded) {
    char[] c = encoded.toCharArray();
    for (int i = 0; i < c.length; i++) {
      int mask;
      switch (i % 5) {
        // The mask repeats every five characters; for example, index 8 gives 8 % 5 = 3, so that
        // character is XORed with 102.
        case 0: mask = 43; break;
        case 1: mask = 86; break;
        case 2: mask = 107; break;
        case 3: mask = 102; break;
        default: mask = 64; break;
      }
      c[i] = (char) (c[i] ^ mask);
    }
    return new String(c).intern();
  }

  final Method method;
  final Object thisObj;
  final Object[] args;
  /**
   * Given at construction and passed unchanged to the dispatch call.
   */
  final Object result;

  InvokeMethodTask(Method method, Object thisObj, Object[] args, Object result) {
    this.method = method;
    this.thisObj = thisObj;
    this.args = args;
    this.result = result;
  }

  @Override
  public Object compute() {
    // Logging comes before dispatch, so the call is recorded even if dispatch throws.
    DebugLog.logDataWithStack(label, method, thisObj, args);
    return HookManager.dispatchCall(thisObj, method, result, args);
  }
}
