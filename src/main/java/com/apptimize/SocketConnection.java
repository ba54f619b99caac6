/*
 * Returned by SocketConnectionFactory.open; send and close act on that one connection.
 */
package com.apptimize;

/**
 * Handle of an open WebSocket connection.
 */
interface SocketConnection {
    void send(String text);

    void close();
}
