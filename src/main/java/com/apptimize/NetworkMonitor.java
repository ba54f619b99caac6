package com.apptimize;

/**
 * The SDK's offline state: set by Apptimize.setOffline (through OfflineToggleTask), read by
 * the image loaders to skip network fetches and by SyncCoordinator to hold back results uploads
 * while offline.
 */
class NetworkMonitor {
    private volatile boolean offline;

    void setOffline(boolean offline) {
        this.offline = offline;
    }

    boolean isOffline() {
        return offline;
    }
}
