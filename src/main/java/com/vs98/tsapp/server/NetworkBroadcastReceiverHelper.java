/*
 * Ties a connectivity receiver to the given context through register and unregister. Each change
 * that is not the sticky state is mapped onto the listener's callbacks by querying the active
 * network. register must come before unregister, because unregistering a receiver that is not
 * registered throws.
 */
package com.vs98.tsapp.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells its listener of connectivity changes while registered; the sticky state given at
 * registration is not a change and is not reported.
 */
public class NetworkBroadcastReceiverHelper extends BroadcastReceiver {

    public interface OnNetworkStateChangedListener {
        void onConnected();

        void onDisConnected();

        void onWiFiConnected();

        void onMobConnected();
    }

    private final Context context;
    private final OnNetworkStateChangedListener listener;

    public NetworkBroadcastReceiverHelper(Context context, OnNetworkStateChangedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void register() {
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void unregister() {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (isInitialStickyBroadcast()) {
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The intent's extras are not read; the current active network is queried instead, so the
        // report reflects the state at the time the broadcast is handled.
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            // A connected network always triggers onConnected first, then at most one of the Wi-Fi
            // or mobile callbacks; other network types get only onConnected.
            listener.onConnected();
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                listener.onWiFiConnected();
            } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                listener.onMobConnected();
            }
        } else {
            listener.onDisConnected();
        }
    }
}
