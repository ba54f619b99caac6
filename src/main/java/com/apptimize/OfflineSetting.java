/*
 * Immutable holder of one boolean, fixed at construction.
 */
package com.apptimize;

/**
 * The state that a setOffline call hands to its {@link OfflineToggleTask}: whether to go offline.
 */
class OfflineSetting {
    final boolean offline;

    OfflineSetting(boolean offline) {
        this.offline = offline;
    }
}
