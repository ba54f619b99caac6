/*
 * Forwards connection, message and disconnection events, one for one, to the EventReporter given
 * at construction.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Connects the dashboard socket's events to EventReporter.
 */
class TransportCallback {
    final EventReporter reporter;

    TransportCallback(EventReporter reporter, Object unused) {
        this.reporter = reporter;
    }

    /** The socket is open: list the dynamic variables to the dashboard. */
    void onConnected() {
        reporter.sendVariables();
    }

    void onMessage(JSONObject message, ActionQueue context) {
        reporter.handleMessage(message, context);
    }

    void onDisconnected() {
        // Losing the connection switches sending off.
        reporter.setSending(false);
    }
}
