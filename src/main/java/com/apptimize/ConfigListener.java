/*
 * Declares a listener contract: start, stop, and apply a JSON payload.
 */
package com.apptimize;

import org.json.JSONObject;

public interface ConfigListener {
    public void start();
    public void stop();
    public void apply(JSONObject payload);
}
