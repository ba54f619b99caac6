/*
 * In-process ProcessChannel: each call is turned straight into an event through the EventSender.
 * Its pid is 0, and binding, stopping and resetting do nothing.
 */
package com.apptimize;

class LocalChannel extends ProcessChannel {
  private Listener listener = null;
  private EventSender sender;

  public LocalChannel(EventSender sender) {
    this.sender = sender;
  }

  @Override
  public int getPid() {
    return 0;
  }

  @Override
  public void bind() {}

  @Override
  public void sendCall(final String sessionId, final String method, final long checksum,
      final Object[] args) {
    // Only the session id is used; the method, checksum and args are ignored.
    sender.eventFor(sessionId).build().send();
  }

  @Override
  public void sendChecksum(final String sessionId, final String method, final long checksum,
      final Object[] args) {}

  @Override
  public void attach(Listener listener) {
    this.listener = listener;
  }

  /**
   * attach must be called before start, or no listener is told that the channel started.
   */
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
