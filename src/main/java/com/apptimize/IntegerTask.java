/*
 * Looks up an integer variable by name. compute starts an AtomicInteger at the default, hands the
 * task and that holder to an IntegerRunnable through the dispatcher, and returns the holder's
 * value.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicInteger;

final class IntegerTask extends SafeTask<Integer> {
  final int defaultValue;
  final String varName;
  final ApptimizeOptions options;

  IntegerTask(int defaultValue, String varName, ApptimizeOptions options) {
    this.defaultValue = defaultValue;
    this.varName = varName;
    this.options = options;
  }

  @Override
  public Integer compute() {
    final AtomicInteger result = new AtomicInteger(defaultValue);
    Dispatcher.execute(new IntegerRunnable(this, result));
    return result.get();
  }
}
