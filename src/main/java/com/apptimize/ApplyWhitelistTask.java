/*
 * Applies a set to the entry manager's whitelist on a task thread, after first making sure the
 * entry manager is ready.
 */
package com.apptimize;

import java.util.Set;

class ApplyWhitelistTask extends SdkTask {
    final EntryManager entryManager;
    final Set whitelist;

    ApplyWhitelistTask(EntryManager entryManager, Set whitelist) {
        this.entryManager = entryManager;
        this.whitelist = whitelist;
    }

    @Override
    public void run() {
        EntryManager.ensureReady(this.entryManager);
        EntryManager.applyWhitelist(this.entryManager, this.whitelist);
    }
}
