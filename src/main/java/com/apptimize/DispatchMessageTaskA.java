package com.apptimize;

import android.os.Message;

class DispatchMessageTaskA extends Task2 {
    final Message msg;
    final RemoteServiceClient owner;

    DispatchMessageTaskA(RemoteServiceClient remoteServiceClient, Message message) {
        this.owner = remoteServiceClient;
        this.msg = message;
    }

    @Override
    public void run() {
        this.owner.sendWithRetry(this.msg);
    }
}
