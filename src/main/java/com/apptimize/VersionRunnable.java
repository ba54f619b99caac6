package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * getLibraryVersion(): the SDK's version.
 */
class VersionRunnable extends Task2 {
    final VersionTask outer;
    final AtomicReference<String> result;

    VersionRunnable(VersionTask outer, AtomicReference<String> result) {
        this.outer = outer;
        this.result = result;
    }

    @Override
    public void run() {
        result.set(Apptimize.LIBRARY_VERSION);
    }
}
