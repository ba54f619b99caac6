/*
 * Computes getTestInfo's result by handing a TestInfoMapRunnable to Dispatcher.execute and reading
 * the reference that runnable fills, giving null when it stored nothing.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

final class TestInfoMapTask extends SafeTask<Map<String, ApptimizeTestInfo>> {
  final ApptimizeOptions options;

  TestInfoMapTask(ApptimizeOptions options) {
    this.options = options;
  }

  @Override
  public Map<String, ApptimizeTestInfo> compute() {
    final AtomicReference<Map<String, ApptimizeTestInfo>> result = new AtomicReference(null);
    Dispatcher.execute(new TestInfoMapRunnable(this, result));
    return result.get();
  }
}
