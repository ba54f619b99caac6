package com.apptimize;

/** A state object mirrored across the app's processes. */
public interface SyncManager {
    /** Checksum of the current state, compared between processes. */
    long getChecksum();

    /** Reloads the state from its store. */
    void refresh();

    /** Asks for the state to be saved. */
    void save();

    /** Called once the state has been saved: tells the other processes. */
    void onSaved();
}
