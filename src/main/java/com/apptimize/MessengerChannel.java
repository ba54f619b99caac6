/*
 * Lazily creates one local Messenger bound to a new Handler and hands it out from getMessenger;
 * the three send and reply overrides have empty bodies, so sending or replying has no effect.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

/**
 * No-op implementation that only provides a lazily created local Messenger.
 */
public class MessengerChannel extends MessageSender {

    private Messenger messenger = null;

    @Override
    public void sendEvent(String eventName, long duration) {
    }

    @Override
    public Messenger getMessenger() {
        // The first call creates the Handler on the calling thread's Looper, and each later call
        // returns that same Messenger.
        if (messenger == null) {
            messenger = new Messenger(new Handler());
        }
        return messenger;
    }

    @Override
    public void sendMessage(Message message) {
    }

    @Override
    public void replyMessage(Message message) {
    }

}
