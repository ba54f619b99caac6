package com.apptimize;

import java.io.File;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

/**
 * Bookkeeping of the image disk cache and of the downloads in flight: the URIs used since
 * start are kept on disk, the others are evicted when a generation of images is complete;
 * a URI being downloaded is claimed so that a second task waits for it instead.
 */
class DownloadTracker {
    private static final String TAG = DownloadTracker.class.getSimpleName();

    private final BitmapLoader loader;
    private final Set<URI> touched = new HashSet<URI>();
    private final Set<URI> inFlight = new HashSet<URI>();

    DownloadTracker(BitmapLoader loader) {
        this.loader = loader;
    }

    /** Marks the URI's cached file as in use. */
    synchronized void touch(URI uri) {
        touched.add(uri);
    }

    /** Writes bytes received for the URI to the disk cache. */
    void store(URI uri, byte[] data) {
        loader.downloader.writeToDisk(uri, data);
        touch(uri);
    }

    /** Evicts the cached files of URIs not used since start. */
    void save() {
        ImageLoader downloader = loader.downloader;
        if (downloader == null) {
            return;
        }
        Set<String> keep = new HashSet<String>();
        synchronized (this) {
            for (URI uri : touched) {
                keep.add(downloader.toFileName(uri));
            }
        }
        File[] files = ImageLoader.getCacheDir(downloader.context).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile() && !keep.contains(file.getName())) {
                if (!file.delete()) {
                    Log2.debug(TAG, "Could not evict " + file);
                }
            }
        }
    }

    /** Claims the URI for download; true if another task holds it already. */
    synchronized boolean isPending(URI uri) {
        if (inFlight.contains(uri)) {
            return true;
        }
        inFlight.add(uri);
        return false;
    }

    /** Waits until the task that holds the URI has finished with it. */
    synchronized void markPending(URI uri) {
        while (inFlight.contains(uri)) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Ends the claim on the URI. */
    synchronized void release(URI uri) {
        inFlight.remove(uri);
        notifyAll();
    }
}
