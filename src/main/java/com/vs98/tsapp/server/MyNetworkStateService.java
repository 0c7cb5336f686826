package com.vs98.tsapp.server;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started with the application and kept running, so that the process, and with it the device
 * connections and the network listener, lives on while the app is in the background.
 */
public class MyNetworkStateService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the system kills the process, the service is started again, with a null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
