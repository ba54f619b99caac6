/*
 * Looks up an object by attribute name. compute hands the task and a null holder to an
 * ObjectRunnable through the dispatcher and returns the holder's value, or null if nothing set it.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class ObjectTask extends SafeTask<Object> {
  final String attributeName;

  ObjectTask(String attributeName) {
    this.attributeName = attributeName;
  }

  @Override
  public Object compute() {
    final AtomicReference<Object> result = new AtomicReference(null);
    Dispatcher.execute(new ObjectRunnable(this, result));
    return result.get();
  }
}
