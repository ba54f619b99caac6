/*
 * Receives Messages on a given Looper and passes each one to TaskExecutor as a ClientReplyTask for
 * the RemoteServiceClient, rather than handling it on the Looper's thread; handleDefault lets
 * other code fall back to Handler's own handling.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class MessageHandler extends Handler {
    final RemoteServiceClient client;

    MessageHandler(RemoteServiceClient client, Looper looper) {
        super(looper);
        this.client = client;
    }

    @Override
    public void handleMessage(final Message msg) {
        // Dispatch handling of this message as a separate task
        TaskExecutor.execute(RemoteServiceClient.TAG, new ClientReplyTask(this, msg));
    }

    static void handleDefault(MessageHandler handler, Message message) {
        handler.superHandleMessage(message);
    }

    /**
     * This exists because super.handleMessage can only be called from inside this class.
     */
    private void superHandleMessage(Message message) {
        super.handleMessage(message);
    }
}
