package com.apptimize;

import android.os.Message;

class SendMessageTask extends Task2 {
    final Message msg;
    final RemoteServiceClient owner;

    SendMessageTask(RemoteServiceClient remoteServiceClient, Message message) {
        this.owner = remoteServiceClient;
        this.msg = message;
    }

    @Override
    public void run() {
        this.owner.sendWithRetry(this.msg);
    }
}
