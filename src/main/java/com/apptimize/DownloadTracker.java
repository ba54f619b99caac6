/*
 * Three sets, all guarded by this object's monitor, hold the bookkeeping: touched and written feed
 * evictUnused, and inFlight holds the download claims. A downloading task calls isPending. On
 * false it owns the URI and later ends the claim with release; on true it calls awaitRelease,
 * which blocks until the owner releases. store writes through the loader's downloader and marks
 * the URI touched, while wrote records the written mark separately.
 */
package com.apptimize;

import java.io.File;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

/**
 * Bookkeeping of the image disk cache and of the downloads in flight: of the files the loader
 * wrote since start, those of URIs not used since start are evicted when a generation of images
 * is complete (the cache directory may hold the app's own files); a URI being downloaded is
 * claimed so that a second task waits for it instead.
 */
class DownloadTracker {
    private static final String TAG = DownloadTracker.class.getSimpleName();

    private final BitmapLoader loader;
    /**
     * URIs whose files were used or stored since this tracker was made.
     */
    private final Set<URI> touched = new HashSet<URI>();
    /**
     * URIs whose files the loader wrote; only these can be evicted.
     */
    private final Set<URI> written = new HashSet<URI>();
    /**
     * URIs a task has claimed and not yet released.
     */
    private final Set<URI> inFlight = new HashSet<URI>();

    DownloadTracker(BitmapLoader loader) {
        this.loader = loader;
    }

    /** Marks the URI's cached file as in use. */
    synchronized void touch(URI uri) {
        touched.add(uri);
    }

    /** Marks the URI's cached file as written by the loader. */
    synchronized void wrote(URI uri) {
        written.add(uri);
    }

    /** Writes bytes received for the URI to the disk cache. */
    void store(URI uri, byte[] data) {
        // The disk write happens outside this object's lock; only the touch mark takes it.
        loader.downloader.writeToDisk(uri, data);
        touch(uri);
    }

    /** Evicts the cached files the loader wrote for URIs not used since start. */
    void evictUnused() {
        // Nothing is evicted while the loader has no downloader.
        ImageLoader downloader = loader.downloader;
        if (downloader == null) {
            return;
        }
        Set<URI> unused;
        synchronized (this) {
            // The set difference is taken under the lock and the deletes run outside it. Example:
            // written {a, b} and touched {b} leave {a}, so only a's file is deleted.
            unused = new HashSet<URI>(written);
            unused.removeAll(touched);
        }
        for (URI uri : unused) {
            File file = new File(ImageLoader.getCacheDir(downloader.context), downloader.toFileName(uri));
            // A file that is already gone is skipped; a failed delete is only logged, and the URI
            // stays in written.
            if (file.isFile() && !file.delete()) {
                SdkLog.debug(TAG, "Could not evict " + file);
            }
        }
    }

    /** Claims the URI for download; true if another task holds it already. */
    synchronized boolean isPending(URI uri) {
        // Checking and claiming are one locked step, so of two tasks asking for the same URI only
        // the first gets false.
        if (inFlight.contains(uri)) {
            return true;
        }
        inFlight.add(uri);
        return false;
    }

    /** Waits until the task that holds the URI has finished with it. */
    synchronized void awaitRelease(URI uri) {
        // The loop checks again after every wake-up, because release wakes all waiters whatever
        // URI they wait for.
        while (inFlight.contains(uri)) {
            try {
                wait();
            } catch (InterruptedException e) {
                // On interrupt the flag is restored and the method returns, even though the URI
                // may still be held.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Ends the claim on the URI. */
    synchronized void release(URI uri) {
        inFlight.remove(uri);
        // notifyAll rather than notify, because waiters for other URIs share this monitor.
        notifyAll();
    }
}
