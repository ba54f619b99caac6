/*
 * Lazily creates one shared HandlerThread named after the class and starts it.
 */
package com.apptimize;

import android.os.HandlerThread;

/**
 * One background Looper thread, started on first use, on which RemoteServiceClient handles the service's replies.
 */
class HandlerThreadProvider extends HandlerThread {
    private static HandlerThreadProvider instance;

    private HandlerThreadProvider() {
        super(HandlerThreadProvider.class.getSimpleName());
    }

    /**
     * Synchronized so that concurrent first calls create only one thread, which is started before
     * it is returned so its Looper can be asked for at once.
     */
    static synchronized HandlerThreadProvider getInstance() {
        if (instance == null) {
            instance = new HandlerThreadProvider();
            instance.start();
        }
        return instance;
    }
}
