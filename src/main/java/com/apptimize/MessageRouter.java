/*
 * A Handler on the given looper that moves every message off that thread. handleMessage queues a
 * MessageRouterTask on TaskExecutor, and that task dispatches by the message's what code to the
 * EventSender.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Main-process side of RemoteServiceClient: receives the messages (what = 1..6) that
 * clients in the app's other processes send through ApptimizeService's Messenger and
 * hands each to the owner in a MessageRouterTask.
 */
class MessageRouter extends Handler {
    static final String TAG = MessageRouter.class.getSimpleName();

    final EventSender owner;

    MessageRouter(EventSender owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        TaskExecutor.execute(TAG, new MessageRouterTask(this, msg));
    }

    /**
     * Lets MessageRouterTask reach Handler.handleMessage, Android's default no-op, for unknown
     * codes. super can only be called from inside this class, which is why the private bridge
     * method is needed.
     */
    static void handleDefault(MessageRouter router, Message msg) {
        router.superHandleMessage(msg);
    }

    private void superHandleMessage(Message msg) {
        super.handleMessage(msg);
    }
}
