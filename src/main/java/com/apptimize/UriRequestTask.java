/*
 * Its only effect when run is one debug log line under BitmapLoader's tag.
 */
package com.apptimize;

/** Completion of an image load asked for by another process: the image is now cached. */
class UriRequestTask extends SdkTask {

    UriRequestTask(BitmapLoader loader) {
    }

    @Override
    public void run() {
        SdkLog.debug(BitmapLoader.logTag, "Requested image is cached");
    }
}
