/*
 * Reports a checksum disagreement between processes for the session held by the given
 * ChecksumCheckTask. It logs a warning and passes the same text to the client's event bus as
 * CHECKSUM_MISMATCH.
 */
package com.apptimize;

/** Reports that a process's state still differs from the other process's after the grace delay. */
class ChecksumMismatchTask extends SdkTask {
    final ChecksumCheckTask checkTask;

    ChecksumMismatchTask(ChecksumCheckTask checkTask) {
        this.checkTask = checkTask;
    }

    @Override
    public void run() {
        // Example: name "s1", message checksum 12 and local checksum 34 give "s1 12 34".
        String description = checkTask.name + " " + checkTask.msgChecksum + " " + checkTask.myChecksum;
        SdkLog.warning(RemoteServiceClient.TAG, "checksum mismatch " + description);
        checkTask.client.eventBus.report(EventType.CHECKSUM_MISMATCH, description);
    }
}
