/*
 * Task that passes a prepared Message to its RemoteServiceClient's sendWithRetry when run, so the
 * send can be queued on any executor.
 */
package com.apptimize;

import android.os.Message;

class SendMessageTask extends SdkTask {
    final Message msg;
    final RemoteServiceClient owner;

    SendMessageTask(RemoteServiceClient owner, Message msg) {
        this.owner = owner;
        this.msg = msg;
    }

    @Override
    public void run() {
        this.owner.sendWithRetry(this.msg);
    }
}
