/*
 * Runs one reply message from the main process as an SDK task and chooses the branch by the
 * message code. Checksum updates and mismatch checks go to the handler's client; any other code
 * goes to MessageHandler's default handling.
 */
package com.apptimize;

import android.os.Message;

/**
 * Handles one reply that the main process sends to a RemoteServiceClient.
 */
class ClientReplyTask extends SdkTask {
    /** Reply: a session's current checksum in the main process. */
    static final int MSG_CHECKSUM_UPDATE = 7;
    /** Reply: the main process asks the client to check a replayed call's checksum. */
    static final int MSG_REPORT_MISMATCH = 8;

    final MessageHandler handler;
    final Message msg;

    ClientReplyTask(MessageHandler handler, Message msg) {
        this.handler = handler;
        this.msg = msg;
    }

    @Override
    public void run() {
        // msg.what selects the branch; e.g. a message whose what is 8 is routed to
        // handleReportMismatch.
        switch (msg.what) {
            case MSG_CHECKSUM_UPDATE:
                handler.client.handleDelayedUpdate(msg);
                break;
            case MSG_REPORT_MISMATCH:
                handler.client.handleReportMismatch(msg);
                break;
            default:
                MessageHandler.handleDefault(handler, msg);
                break;
        }
    }
}
