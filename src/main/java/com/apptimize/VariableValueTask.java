/*
 * Reads a variable's value by handing a VariableGetTask to Dispatcher, together with a holder
 * seeded with the default.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class VariableValueTask extends SafeTask {
  final Object defaultValue;
  final ApptimizeVar apptimizeVar;
  final ApptimizeOptions options;

  VariableValueTask(Object defaultValue, ApptimizeVar apptimizeVar, ApptimizeOptions options) {
    this.defaultValue = defaultValue;
    this.apptimizeVar = apptimizeVar;
    this.options = options;
  }

  @Override
  public Object compute() {
    // The answer is whatever the holder contains once execute returns, so if nothing sets it the
    // caller gets defaultValue.
    final AtomicReference<Object> result = new AtomicReference(defaultValue);
    Dispatcher.execute(new VariableGetTask(this, result));
    return result.get();
  }
}
