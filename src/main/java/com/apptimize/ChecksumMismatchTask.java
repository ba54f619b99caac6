package com.apptimize;

/** Reports that a process's state still differs from the other process's after the grace delay. */
class ChecksumMismatchTask extends SdkTask {
    final ChecksumCheckTask outer;

    ChecksumMismatchTask(ChecksumCheckTask outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        String description = outer.name + " " + outer.msgChecksum + " " + outer.myChecksum;
        SdkLog.warning(RemoteServiceClient.TAG, "checksum mismatch " + description);
        outer.client.eventBus.report(EventType.CHECKSUM_MISMATCH, description);
    }
}
