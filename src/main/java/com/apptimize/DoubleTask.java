/*
 * Looks up a double variable by name. compute seeds a holder with the default value and hands the
 * task and the holder to a DoubleRunnable through the dispatcher. It then returns what the holder
 * contains.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class DoubleTask extends SafeTask<Double> {
  final double defaultValue;
  final String varName;
  final ApptimizeOptions options;

  DoubleTask(double defaultValue, String varName, ApptimizeOptions options) {
    this.defaultValue = defaultValue;
    this.varName = varName;
    this.options = options;
  }

  @Override
  public Double compute() {
    // The holder starts at the default, so the default is returned if nothing replaces it before
    // it is read.
    final AtomicReference<Double> result = new AtomicReference(defaultValue);
    Dispatcher.execute(new DoubleRunnable(this, result));
    return result.get();
  }
}
