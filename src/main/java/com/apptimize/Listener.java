/*
 * A single callback, which LocalChannel.start calls when a listener has been attached.
 */
package com.apptimize;

/**
 * Told by a channel (ProcessChannel) that it is up and ready to carry calls.
 */
interface Listener {
    void onStart();
}
