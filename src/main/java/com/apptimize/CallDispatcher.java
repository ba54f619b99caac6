/*
 * Forwards the state changes of one session to an EventSender, tagging each with the session id
 * given at construction.
 */
package com.apptimize;

/**
 * Sends a state change of its owner to the app's other processes: the name of the method that
 * made it, its arguments and the owner's resulting checksum, so that they replay it and compare.
 */
public class CallDispatcher {
    private final EventSender sender;
    private final String sessionId;

    CallDispatcher(EventSender sender, String sessionId) {
        this.sender = sender;
        this.sessionId = sessionId;
    }

    /** Sends a call of the named method with the owner's checksum after it. */
    public void dispatch(String method, long checksum, Object... args) {
        sender.send(sessionId, method, checksum, args);
    }

    /** Sends only the owner's current checksum. */
    public void dispatch(long checksum) {
        // Sends through sendChecksum rather than send, with a null method name and an empty
        // argument array.
        sender.sendChecksum(sessionId, null, checksum, new Object[0]);
    }
}
