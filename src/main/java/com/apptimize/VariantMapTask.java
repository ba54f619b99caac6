/*
 * Fetches variant data as a map from long ids to property maps. compute hands the task and a null
 * holder to a VariantMapRunnable through the dispatcher and returns the holder's value.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

final class VariantMapTask extends SafeTask<Map<Long, Map<String, Object>>> {
  final ApptimizeOptions options;

  VariantMapTask(ApptimizeOptions options) {
    this.options = options;
  }

  @Override
  public Map<Long, Map<String, Object>> compute() {
    final AtomicReference<Map<Long, Map<String, Object>>> result = new AtomicReference(null);
    Dispatcher.execute(new VariantMapRunnable(this, result));
    return result.get();
  }
}
