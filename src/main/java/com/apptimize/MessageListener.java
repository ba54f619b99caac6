/*
 * Callback interface with one no-argument change notice and one method per dashboard message kind,
 * each of which receives the raw JSON message.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Receives the dashboard messages that EventReporter does not handle itself.
 */
public interface MessageListener {
    void onChanged();

    void onStateMessage(JSONObject message);

    void onCommandMessage(JSONObject message);

    void onDataMessage(JSONObject message);

    void onReportMessage(JSONObject message);

    void onUpdateMessage(JSONObject message);

    void onResourceMessage(JSONObject message);
}
