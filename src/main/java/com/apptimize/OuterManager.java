package com.apptimize;

/**
 * The state that a setOffline call hands to its {@link OfflineToggleTask}: whether to go offline.
 */
class OuterManager {
    final boolean offline;

    OuterManager(boolean offline) {
        this.offline = offline;
    }
}
