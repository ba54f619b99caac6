package com.apptimize;

class MarkFlagTask extends Task2 {
    final EntryManager entryManager;

    MarkFlagTask(EntryManager entryManager) {
        this.entryManager = entryManager;
    }

    @Override
    public void run() {
        EntryManager.ensureReady(this.entryManager);
        this.entryManager.eventTypesRequested = true;
    }
}
