/*
 * Builds the shared action queue from one client config used by both the queue and its event
 * sender. It then sets up log history with the queue's clock and the preference store with the
 * queue, which is why the queue must exist first.
 */
package com.apptimize;

final class ContextTask extends SafeTask<ActionQueue> {
  @Override
  public ActionQueue compute() {
    ClientConfig config = new ClientConfig();
    ActionQueue sdkContext = new ActionQueue(config, new TaskScheduler(), new EventSender(config));
    LogHistory.initialize(sdkContext.getClock());
    PreferenceStore.init(sdkContext);
    return sdkContext;
  }
}
