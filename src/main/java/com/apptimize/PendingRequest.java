package com.apptimize;

class PendingRequest
{
    final Dispatcher dispatcher;
    SdkTask listener;
    boolean finished;

    PendingRequest(Dispatcher dispatcher, SdkTask listener) {
        this.dispatcher = dispatcher;
        this.finished = false;
        this.listener = listener;
    }
}
