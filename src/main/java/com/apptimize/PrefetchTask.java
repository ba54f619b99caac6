/*
 * Goes through the set in its iteration order and calls loadAndCache with generation -1 only for
 * URIs where readFromDisk returns null, so images already on disk are skipped.
 */
package com.apptimize;

import java.net.URI;
import java.util.Set;

/** Loads the images that are not on disk yet (downloading them to the disk cache). */
class PrefetchTask extends SdkTask {
    private final ImageLoader loader;
    private final Set<URI> urls;

    PrefetchTask(ImageLoader loader, Set<URI> urls) {
        this.loader = loader;
        this.urls = urls;
    }

    @Override
    public void run() {
        for (URI uri : urls) {
            if (loader.readFromDisk(uri) == null) {
                loader.loadAndCache(uri, -1);
            }
        }
    }
}
