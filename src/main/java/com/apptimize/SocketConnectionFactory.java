/*
 * Opens a connection to a URI with extra header pairs and reports the connection's events to the
 * listener.
 */
package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.List;

public interface SocketConnectionFactory {
  SocketConnection open(URI uri, SocketListener socketListener, List<Pair<String, String>> headers);
}
