/*
 * Checks whether a named item is enabled. compute hands the task and a holder set to false to a
 * BooleanRunnable through the dispatcher, so the answer is false unless the runnable sets it true.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicBoolean;

final class IsEnabledTask extends SafeTask<Boolean> {
  final String name;
  final ApptimizeOptions options;

  IsEnabledTask(String name, ApptimizeOptions options) {
    this.name = name;
    this.options = options;
  }

  @Override
  public Boolean compute() {
    final AtomicBoolean result = new AtomicBoolean(false);
    Dispatcher.execute(new BooleanRunnable(this, result));
    return result.get();
  }
}
