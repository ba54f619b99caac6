/*
 * Abstract contract for sending calls and checksums keyed by session id, with a lifecycle of
 * attach, start, stop, bind and reset. LocalChannel is the in-process implementation.
 */
package com.apptimize;

abstract class ProcessChannel {
    abstract void sendCall(String sessionId, String method, long checksum, Object[] args);
    abstract void sendChecksum(String sessionId, String method, long checksum, Object[] args);
    abstract void attach(Listener listener);
    abstract void start();
    abstract void stop();
    abstract void bind();
    abstract void reset();
    abstract int getPid();
}
