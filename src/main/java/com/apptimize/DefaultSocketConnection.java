/*
 * Wraps a Java-WebSocket client: building the object opens the connection, send and close act on
 * it, and the inner Client forwards socket events to a SocketListener. The shared closedHere flag
 * silences the listener once close has been called locally.
 */
package com.apptimize;

import android.util.Pair;

import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A WebSocket connection opened with the Java-WebSocket library; its events go to the listener.
 */
class DefaultSocketConnection implements SocketConnection {
    private final Client client;

    /**
     * Header pairs are copied into a map, so a later pair with the same name replaces an earlier
     * one; null headers yield an empty map.
     */
    DefaultSocketConnection(URI uri, SocketListener listener, List<Pair<String, String>> headers) {
        Map<String, String> httpHeaders = new HashMap<>();
        if (headers != null) {
            for (Pair<String, String> header : headers) {
                httpHeaders.put(header.first, header.second);
            }
        }
        this.client = new Client(uri, httpHeaders, listener);
        // The connection starts as soon as the object is built, so callers never call a separate
        // open method.
        this.client.connect();
    }

    @Override
    public void send(String text) {
        // Text sent while the socket is not open is dropped without an error.
        if (client.isOpen()) {
            client.send(text);
        }
    }

    @Override
    public void close() {
        client.closedHere = true; // its late close must not end the connection that replaces it
        client.close();
    }

    private static final class Client extends org.java_websocket.client.WebSocketClient {
        private final SocketListener listener;
        private volatile boolean closedHere;

        Client(URI uri, Map<String, String> headers, SocketListener listener) {
            super(uri, headers);
            this.listener = listener;
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            listener.onOpen();
        }

        @Override
        public void onMessage(String message) {
            listener.onText(message);
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            // Copies only the bytes between the buffer's position and limit, which advances the
            // buffer's position.
            byte[] data = new byte[bytes.remaining()];
            bytes.get(data);
            listener.onBinary(data);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            // Close and error events reach the listener only when the close did not start from
            // close() here.
            if (!closedHere) {
                listener.onClosed(code, reason);
            }
        }

        @Override
        public void onError(Exception e) {
            if (!closedHere) {
                listener.onFailure(e);
            }
        }
    }
}
