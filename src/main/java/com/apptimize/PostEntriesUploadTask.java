/*
 * Processes the server's answer to an entry upload on a task thread. It makes the entry manager
 * ready, then hands it the posted entries and the connection to handle the response.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;

class PostEntriesUploadTask extends SdkTask {
    final HttpURLConnection connection;
    final EntryManager entryManager;
    final List postedEntries;

    PostEntriesUploadTask(EntryManager entryManager, List postedEntries, HttpURLConnection connection) {
        this.entryManager = entryManager;
        this.postedEntries = postedEntries;
        this.connection = connection;
    }

    @Override
    public void run() {
        EntryManager.ensureReady(this.entryManager);
        this.entryManager.handlePostResponse(this.postedEntries, this.connection);
    }
}
