package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.List;

public interface HttpRequestFactory {
  SocketConnection send(URI uri, SocketListener socketListener, List<Pair<String, String>> headers);
}
