/*
 * Runnable wrapper that calls loader.loadAndCache with the URI and generation fixed at
 * construction. PrefetchTask calls the same method with generation -1.
 */
package com.apptimize;

import java.net.URI;

/** Loads one image (disk, then network) for a generation of the bitmap loader. */
class LoadTask extends SdkTask {
    private final ImageLoader loader;
    private final URI uri;
    private final int generation;

    LoadTask(ImageLoader loader, URI uri, int generation) {
        this.loader = loader;
        this.uri = uri;
        this.generation = generation;
    }

    @Override
    public void run() {
        loader.loadAndCache(uri, generation);
    }
}
