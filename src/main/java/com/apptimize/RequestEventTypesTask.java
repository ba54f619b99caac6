/*
 * Task that readies the EntryManager through EntryManager.ensureReady, then marks on it that event
 * types were requested.
 */
package com.apptimize;

class RequestEventTypesTask extends SdkTask {
    final EntryManager entryManager;

    RequestEventTypesTask(EntryManager entryManager) {
        this.entryManager = entryManager;
    }

    @Override
    public void run() {
        EntryManager.ensureReady(this.entryManager);
        this.entryManager.eventTypesRequested = true;
    }
}
