/*
 * Gets a version string by handing the task and a null holder to a VersionRunnable through the
 * dispatcher, then returning the holder's value.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class VersionTask extends SafeTask<String> {
  @Override
  public String compute() {
    final AtomicReference<String> result = new AtomicReference(null);
    Dispatcher.execute(new VersionRunnable(this, result));
    return result.get();
  }
}
