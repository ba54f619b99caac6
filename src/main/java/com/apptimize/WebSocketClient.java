/*
 * Tracks whether a connection is wanted, the live connection and any pending retry, all under the
 * object's lock. connect and retryNow open connections through the factory, and the socket's
 * events come back through WebSocketForwarder to the on* methods. Every loss of the connection
 * while it is still wanted schedules one delayed reconnect. The callback hears connects,
 * disconnects and parsed messages, and onConnected and onDisconnected call it outside the lock.
 */
package com.apptimize;

import android.util.Pair;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Keeps a connection to the dashboard open while it is wanted: reconnects with backoff
 * after a close or failure, parses incoming frames as JSON and sends JSON messages.
 */
class WebSocketClient {
    private static final String TAG = WebSocketClient.class.getSimpleName();
    private static final long MIN_RETRY_MS = 1000L;
    private static final long MAX_RETRY_MS = 60000L;

    private final String endpoint;
    private final SocketConnectionFactory factory;
    private final TransportCallback callback;
    private final ActionQueue context;

    private SocketConnection connection;
    private boolean wanted = false;
    private boolean connected = false;
    private int attempts = 0;
    private ScheduledFuture<?> retry;

    WebSocketClient(String endpoint, SocketConnectionFactory factory, TransportCallback callback, ActionQueue context) {
        this.endpoint = endpoint;
        this.factory = factory;
        this.callback = callback;
        this.context = context;
    }

    public synchronized void connect() {
        wanted = true;
        open();
    }

    public synchronized void disconnect() {
        wanted = false;
        cancelRetry();
        closeConnection();
        callback.onDisconnected();
    }

    /** Drops the current connection and reconnects if the connection is still wanted. */
    public synchronized void reset() {
        closeConnection();
        callback.onDisconnected();
        // A pending retry is kept rather than doubled, because scheduleReconnect returns while one
        // exists.
        if (wanted) {
            scheduleReconnect();
        }
    }

    public String getEndpoint() {
        return endpoint;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    public synchronized void send(JSONObject message) {
        // Messages sent while not connected are dropped, not queued.
        if (connected && connection != null) {
            connection.send(message.toString());
        }
    }

    void onConnected() {
        synchronized (this) {
            connected = true;
            attempts = 0;
        }
        callback.onConnected();
    }

    void onTextMessage(String message) {
        try {
            callback.onMessage(new JSONObject(message), context);
        } catch (JSONException e) {
            // A frame that is not a JSON object is logged and skipped, and no connection state
            // changes.
            SdkLog.warning(TAG, message, e);
        }
    }

    void onBinaryMessage(byte[] message) {
        onTextMessage(new String(message, StandardCharsets.UTF_8));
    }

    void onClosed(String reason) {
        SdkLog.debug(TAG, String.valueOf(reason));
        onDisconnected();
    }

    void onError(Exception e) {
        SdkLog.warning(TAG, String.valueOf(e.getMessage()), e);
    }

    void onDisconnected() {
        synchronized (this) {
            // There is nothing to do when the connection is already gone, so a second close report
            // neither notifies again nor schedules another retry.
            if (connection == null && !connected) {
                return;
            }
            connection = null;
            connected = false;
            if (wanted) {
                scheduleReconnect();
            }
        }
        callback.onDisconnected();
    }

    private void open() {
        // Opening is skipped while a connection exists or a retry is waiting, so a connect during
        // backoff leaves it to the timer to open.
        if (connection != null || retry != null) {
            return;
        }
        List<Pair<String, String>> headers = new ArrayList<>();
        connection = factory.open(URI.create(endpoint), new WebSocketForwarder(this), headers);
    }

    private void closeConnection() {
        SocketConnection old = connection;
        connection = null;
        connected = false;
        if (old != null) {
            old.close();
        }
    }

    private void scheduleReconnect() {
        if (retry != null) {
            return;
        }
        // Example: attempts 0 waits 1000 ms and attempts 3 waits 8000 ms; from 6 on the shift
        // stops at 64000, which is capped to 60000 ms.
        long delay = Math.min(MAX_RETRY_MS, MIN_RETRY_MS << Math.min(attempts, 6));
        attempts++;
        retry = SharedScheduler.DEFAULT.schedule(this::retryNow, delay, TimeUnit.MILLISECONDS);
    }

    private synchronized void retryNow() {
        // Clearing retry first lets open proceed; if a disconnect came in meanwhile, wanted is
        // false and nothing opens.
        retry = null;
        if (wanted) {
            open();
        }
    }

    private void cancelRetry() {
        if (retry != null) {
            // cancel(false) does not interrupt a retryNow that is already running; that call still
            // sees wanted as false once it gets the lock.
            retry.cancel(false);
            retry = null;
        }
    }
}
