/*
 * Runs one routed message against the EventSender. A what of 1 dispatches an event, 2 a handshake
 * and 3 a checksum; 4 and 5 report a client starting and stopping, 6 resets, and any other code
 * goes to the Handler default.
 */
package com.apptimize;

import android.os.Message;

class MessageRouterTask extends SdkTask {
    final Message msg;
    final MessageRouter router;

    MessageRouterTask(MessageRouter messageRouter, Message message) {
        this.router = messageRouter;
        this.msg = message;
    }

    @Override
    public void run() {
        // The flag is read once, so a change made while the task runs does not alter its path.
        // With the flag false and what 3, the task calls dispatchChecksum and returns.
        boolean flowFlag = EventSender.flowFlag;
        // Cases fall through to the next handler while the flow flag is set.
        switch (this.msg.what) {
            case 1:
                this.router.owner.dispatchEvent(this.msg);
                if (!flowFlag) {
                    return;
                }
            case 2:
                this.router.owner.onHandshake(this.msg);
                if (!flowFlag) {
                    return;
                }
            case 3:
                this.router.owner.dispatchChecksum(this.msg);
                if (!flowFlag) {
                    return;
                }
            case 4:
                this.router.owner.onClientStarted(this.msg);
                if (!flowFlag) {
                    return;
                }
            case 5:
                this.router.owner.onClientStopped(this.msg);
                if (!flowFlag) {
                    return;
                }
            case 6:
                this.router.owner.reset();
                if (!flowFlag) {
                    return;
                }
            // Reached directly for codes outside 1 to 6, or by falling through from case 6 when
            // the flag is set.
            default:
                MessageRouter.handleDefault(this.router, this.msg);
        }
    }
}
