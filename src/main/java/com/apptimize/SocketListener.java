/*
 * Callbacks of one connection: it opened, a text or binary message arrived, it closed with a code
 * and reason, or it failed.
 */
package com.apptimize;

/**
 * Events of an open WebSocket connection.
 */
interface SocketListener {
    void onOpen();

    void onText(String message);

    void onBinary(byte[] message);

    void onClosed(int code, String reason);

    void onFailure(Exception e);
}
