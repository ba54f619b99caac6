/*
 * Holds a dispatcher and the task sent through it, with a finished flag that starts false.
 */
package com.apptimize;

class PendingRequest
{
    final Dispatcher dispatcher;
    SdkTask task;
    boolean finished;

    PendingRequest(Dispatcher dispatcher, SdkTask task) {
        this.dispatcher = dispatcher;
        this.finished = false;
        this.task = task;
    }
}
