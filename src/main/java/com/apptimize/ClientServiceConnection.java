/*
 * Bridges Android's bind callbacks to the owning client. A connect stores the service's messenger
 * and starts the handshake; a disconnect tells the owner to drop its connection state.
 */
package com.apptimize;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

/**
 * RemoteServiceClient's connection to ApptimizeService: keeps the service's Messenger and
 * sends the handshake once bound; forgets it when the service goes away.
 */
class ClientServiceConnection implements ServiceConnection {
    final RemoteServiceClient owner;

    ClientServiceConnection(RemoteServiceClient owner) {
        this.owner = owner;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Stored before onBind and sendHandshake run, so both find the new messenger on the owner.
        owner.serviceMessenger = new Messenger(service);
        owner.onBind();
        owner.sendHandshake();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Android calls this when the service's process dies or stops; a later reconnect comes
        // back through onServiceConnected.
        owner.resetConnection();
    }
}
