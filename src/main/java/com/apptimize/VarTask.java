/*
 * Resolves an ApptimizeVar. compute hands the task and an empty holder to a ReturnValueTask
 * through the dispatcher and returns the holder's var, or null if nothing set it.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class VarTask extends SafeTask {
  final ApptimizeVar apptimizeVar;

  VarTask(ApptimizeVar apptimizeVar) {
    this.apptimizeVar = apptimizeVar;
  }

  @Override
  public ApptimizeVar compute() {
    final AtomicReference<ApptimizeVar> result = new AtomicReference();
    Dispatcher.execute(new ReturnValueTask(this, result));
    return result.get();
  }
}
