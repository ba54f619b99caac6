/*
 * Android bound service that gives binding clients a binder built by BinderTask. It first needs
 * the core's Messenger from MessengerTask, fetched in onCreate and fetched again at bind time if
 * it was missing then.
 */
package com.apptimize;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

/**
 * Bound service in the app's main process: hands the SDK core's Messenger to the
 * RemoteServiceClients of the app's other processes.
 */
public class ApptimizeService extends Service {
    static final String TAG = ApptimizeService.class.getSimpleName();

    /**
     * Null until MessengerTask yields a Messenger.
     */
    Messenger messenger;

    @Override
    public void onCreate() {
        super.onCreate();
        messenger = new MessengerTask(this).run(null);
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (messenger == null) {
            // The SDK may have been set up since onCreate.
            messenger = new MessengerTask(this).run(null);
            // Returning null from onBind tells Android that no client can bind for now.
            if (messenger == null) {
                return null;
            }
        }
        return new BinderTask(this).run(null);
    }
}
