/*
 * Runs a named test through the dispatcher. compute hands the task and an empty holder to a
 * TestRunnable and returns the exception in the holder, which stays null if nothing was stored.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class TestFailureTask extends SafeTask<RuntimeException> {
  final ApptimizeTest test;
  final String testName;
  final ApptimizeOptions options;

  TestFailureTask(final ApptimizeTest test, final String testName, ApptimizeOptions options) {
    this.test = test;
    this.testName = testName;
    this.options = options;
  }

  @Override
  public RuntimeException compute() {
    final AtomicReference<RuntimeException> result = new AtomicReference();
    Dispatcher.execute(new TestRunnable(this, result));
    return result.get();
  }
}
