/*
 * Queued work that only asks the image loader to create its cache directory.
 */
package com.apptimize;

/** Creates the image disk cache's directory. */
class InitTask extends SdkTask {
    private final ImageLoader loader;

    InitTask(ImageLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        loader.ensureCacheDir();
    }
}
