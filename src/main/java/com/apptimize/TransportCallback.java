package com.apptimize;

import org.json.JSONObject;

/**
 * Connects the dashboard socket's events to EventReporter.
 */
class TransportCallback {
    final EventReporter outer;

    TransportCallback(EventReporter outer, Object unused) {
        this.outer = outer;
    }

    /** The socket is open: list the dynamic variables to the dashboard. */
    void onConnected() {
        outer.sendVariables();
    }

    void onMessage(JSONObject message, ActionQueue context) {
        outer.handleMessage(message, context);
    }

    void onDisconnected() {
        outer.setSending(false);
    }
}
