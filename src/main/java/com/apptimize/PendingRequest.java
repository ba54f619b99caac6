package com.apptimize;

class PendingRequest
{
    final Dispatcher dispatcher;
    Task2 listener;
    boolean finished;

    PendingRequest(Dispatcher dispatcher, Task2 listener) {
        this.dispatcher = dispatcher;
        this.finished = false;
        this.listener = listener;
    }
}
