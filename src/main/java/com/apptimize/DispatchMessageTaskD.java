package com.apptimize;

import android.os.Message;

class DispatchMessageTaskD extends Task2 {
    final Message msg;
    final RemoteServiceClient owner;

    DispatchMessageTaskD(RemoteServiceClient remoteServiceClient, Message message) {
        this.owner = remoteServiceClient;
        this.msg = message;
    }

    @Override
    public void run() {
        this.owner.sendWithRetry(this.msg);
    }
}
