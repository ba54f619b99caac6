package com.apptimize;

class TracingListener extends EventBase {
  private Listener listener = null;
  private EventSender sender;

  public TracingListener(EventSender sender) {
    this.sender = sender;
  }

  @Override
  public int size() {
    return 0;
  }

  @Override
  public void flush() {}

  @Override
  public void logEvent(final String type, final String eventName, final long weight,
      final Object[] params) {
    sender.eventFor(type).build().send();
  }

  @Override
  public void logTimedEvent(final String type, final String eventName, final long elapsed,
      final Object[] params) {}

  @Override
  public void attach(Listener listener) {
    this.listener = listener;
  }

  @Override
  public void start() {
    if (this.listener != null) {
      this.listener.onStart();
    }
  }

  @Override
  public void stop() {}

  @Override
  public void reset() {}
}
