package com.apptimize;

import android.os.Message;

class DispatchMessageTaskC extends Task2 {
    final Message msg;
    final RemoteServiceClient owner;

    DispatchMessageTaskC(RemoteServiceClient remoteServiceClient, Message message) {
        this.owner = remoteServiceClient;
        this.msg = message;
    }

    @Override
    public void run() {
        this.owner.sendWithRetry(this.msg);
    }
}
