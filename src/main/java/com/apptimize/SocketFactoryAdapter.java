package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.List;

class SocketFactoryAdapter implements HttpRequestFactory {
    final ConnectionManager outer;

    SocketFactoryAdapter(ConnectionManager outer) {
        super();
        this.outer = outer;
    }

    @Override
    public SocketConnection send(URI serverURI, SocketListener socketListener, List<Pair<String, String>> headers) {
        return new DefaultSocketConnection(serverURI, socketListener, headers);
    }
}
