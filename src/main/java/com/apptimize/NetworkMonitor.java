/*
 * Holds the offline flag. On a return to online it asks sync for a sync and tells download to
 * resume.
 */
package com.apptimize;

/**
 * The SDK's offline state: set by Apptimize.setOffline (through OfflineToggleTask), read by
 * the image loaders to skip network fetches, by SyncCoordinator to hold back results uploads
 * and by the metadata download to hold back its refreshes while offline. Back online, what
 * waited is uploaded and the metadata is downloaded unless the copy in hand is current.
 */
class NetworkMonitor {
    private volatile boolean offline;
    /** What resumes when the app goes back online; set at setup. */
    volatile SyncCoordinator sync;
    volatile ApiClientManager download;

    void setOffline(boolean offline) {
        // back is true only on a change from offline to online. setOffline(false) after
        // setOffline(true) resumes work, while a repeated setOffline(false) or a switch to offline
        // does not.
        boolean back = this.offline && !offline;
        this.offline = offline;
        // Resuming also needs download to be set; until it is assigned, coming back online only
        // records the flag.
        if (back && download != null) {
            sync.requestSync();
            download.resume();
        }
    }

    boolean isOffline() {
        return offline;
    }
}
