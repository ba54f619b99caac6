package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;

class PostEntriesUploadTask extends Task2 {
    final HttpURLConnection connection;
    final EntryManager entryManager;
    final List postedEntries;

    PostEntriesUploadTask(EntryManager entryManager, List list, HttpURLConnection httpURLConnection) {
        this.entryManager = entryManager;
        this.postedEntries = list;
        this.connection = httpURLConnection;
    }

    @Override
    public void run() {
        EntryManager.ensureReady(this.entryManager);
        this.entryManager.handlePostResponse(this.postedEntries, this.connection);
    }
}
