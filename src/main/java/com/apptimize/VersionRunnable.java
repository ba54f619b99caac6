/*
 * Puts Apptimize.LIBRARY_VERSION into the result holder; it reads no settings, so it answers even
 * before setup.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * getLibraryVersion(): the SDK's version.
 */
class VersionRunnable extends SdkTask {
    final AtomicReference<String> result;

    VersionRunnable(VersionTask outer, AtomicReference<String> result) {
        this.result = result;
    }

    @Override
    public void run() {
        result.set(Apptimize.LIBRARY_VERSION);
    }
}
