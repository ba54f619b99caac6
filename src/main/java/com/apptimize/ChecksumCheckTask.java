/*
 * Carries a name and two checksums. When run, it hands itself to a ChecksumMismatchTask, which the
 * TaskExecutor runs under the client's tag.
 */
package com.apptimize;

class ChecksumCheckTask extends SdkTask {
    final RemoteServiceClient client;
    final String name;
    final long msgChecksum;
    final long myChecksum;

    @Override
    public void run() {
        TaskExecutor.execute(RemoteServiceClient.TAG, new ChecksumMismatchTask(this));
    }

    ChecksumCheckTask(RemoteServiceClient remoteServiceClient, String name, long msgChecksum, long myChecksum) {
        this.client = remoteServiceClient;
        this.name = name;
        this.msgChecksum = msgChecksum;
        this.myChecksum = myChecksum;
    }
}
