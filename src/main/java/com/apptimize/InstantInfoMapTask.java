/*
 * Fetches a map of instant update or winner info keyed by string. compute hands the task and a
 * holder to an InstantInfoMapRunnable through the dispatcher and returns the holder's value, which
 * is null if nothing set it.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

final class InstantInfoMapTask extends SafeTask<Map<String, ApptimizeInstantUpdateOrWinnerInfo>> {
  final ApptimizeOptions options;

  InstantInfoMapTask(ApptimizeOptions options) {
    this.options = options;
  }

  @Override
  public Map<String, ApptimizeInstantUpdateOrWinnerInfo> compute() {
    final AtomicReference<Map<String, ApptimizeInstantUpdateOrWinnerInfo>> result = new AtomicReference(null);
    Dispatcher.execute(new InstantInfoMapRunnable(this, result));
    return result.get();
  }
}
