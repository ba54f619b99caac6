/*
 * Holds the SDK options as a mutable object with chained setters; each setter returns this, as in
 * new ApptimizeOptions().setLogLevel(LogLevel.DEBUG).setServerUrl(url). Every option starts null,
 * and null stands for the default described at its getter. LogLevel pairs each severity with a
 * one-letter tag.
 */
package com.apptimize;

/**
 * Options given to the SDK at setup, and optionally with single API calls.
 */
public class ApptimizeOptions {

    /**
     * Log levels, lowest first: SdkLog compares ordinals.
     */
    public enum LogLevel {
        /**
         * Declaration order is the severity order, since ordinals are compared: VERBOSE has
         * ordinal 0 and ERROR 4, so reordering or inserting constants changes which messages pass
         * a given level.
         */
        VERBOSE("V"),
        DEBUG("D"),
        INFO("I"),
        WARNING("W"),
        ERROR("E");

        private final String tag;

        LogLevel(String tag) {
            this.tag = tag;
        }

        public String getTag() {
            return tag;
        }
    }

    private String deviceName;
    private LogLevel logLevel;
    private String serverUrl;
    private String previewUrl;

    /**
     * Leaves every option null, so an instance with nothing set asks for all defaults.
     */
    public ApptimizeOptions() {
    }

    /** The name under which this device shows; null means the default (model and part of the device id). */
    public String getDeviceName() {
        return deviceName;
    }

    public ApptimizeOptions setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        return this;
    }

    /** The SDK's log level; null means the default. */
    public LogLevel getLogLevel() {
        return logLevel;
    }

    public ApptimizeOptions setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
        return this;
    }

    /** Base URL of the server the SDK talks to; null means none (setup then downloads no metadata). */
    public String getServerUrl() {
        return serverUrl;
    }

    public ApptimizeOptions setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
        return this;
    }

    /** Websocket URL of the live-preview tool; null means no preview connection. */
    public String getPreviewUrl() {
        return previewUrl;
    }

    public ApptimizeOptions setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
        return this;
    }
}
