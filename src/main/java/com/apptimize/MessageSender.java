/*
 * Declares what a sender provides: its Messenger, sending and replying with Android Messages, and
 * sending a named event with a long value.
 */
package com.apptimize;

import android.os.Message;
import android.os.Messenger;

abstract class MessageSender {
    abstract Messenger getMessenger();

    abstract void replyMessage(Message message);

    abstract void sendEvent(String event, long value);

    abstract void sendMessage(Message message);
}
