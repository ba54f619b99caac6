/*
 * Implements SocketConnectionFactory by creating a new DefaultSocketConnection for the given
 * server URI, listener and header pairs on each open call.
 */
package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.List;

class SocketFactoryAdapter implements SocketConnectionFactory {
    final ConnectionManager manager;

    SocketFactoryAdapter(ConnectionManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public SocketConnection open(URI serverURI, SocketListener socketListener, List<Pair<String, String>> headers) {
        return new DefaultSocketConnection(serverURI, socketListener, headers);
    }
}
