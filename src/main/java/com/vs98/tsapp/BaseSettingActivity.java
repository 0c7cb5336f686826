/*
 * Base for device settings screens. onCreate looks up deviceInfo from the "devID" extra, calls
 * BaseActivity's onCreate, registers the status and message listeners, and calls initViews2. A
 * network receiver is registered on each resume and unregistered on pause; losing the network
 * shows a toast and leaves the screen. onDestroy removes the listeners.
 */
package com.vs98.tsapp;

import android.content.Intent;
import android.os.Bundle;

import com.blankj.utilcode.util.ToastUtils;
import com.vs98.tsapp.manager.NetDevManager;
import com.vs98.tsapp.server.NetworkBroadcastReceiverHelper;

public abstract class BaseSettingActivity extends BaseActivity implements NetDevManager.MessageListener, NetDevManager.StatusListener {
    public NetDevManager deviceManager;
    protected NetDevManager.NetDevice deviceInfo;

    private NetworkBroadcastReceiverHelper networkReceiver;

    private void registerNetworkReceiver() {
        networkReceiver = new NetworkBroadcastReceiverHelper(this, new NetworkBroadcastReceiverHelper.OnNetworkStateChangedListener() {
            @Override
            public void onConnected() {

            }

            @Override
            public void onDisConnected() {
                ToastUtils.showShort(R.string.network_abnormal);
                onBackPressed();
            }

            @Override
            public void onWiFiConnected() {

            }

            @Override
            public void onMobConnected() {

            }
        });
        networkReceiver.register();
    }


    protected abstract void initViews2();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This runs before super.onCreate because BaseActivity.onCreate calls initViews, and
        // deviceInfo and deviceManager must already be set by then.
        deviceManager = NetDevManager.getInstance();
        Intent intent = getIntent();
        String devId = intent.getStringExtra("devID");
        deviceInfo = deviceManager.getDevice(devId);

        super.onCreate(savedInstanceState);

        deviceManager.setStatusListener(this);
        initManager();
    }

    public void initManager() {
        deviceManager.setMessageListener(this);
        initViews2();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        deviceManager.removeListeners(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The field is nulled after unregistering so a later pause does nothing until onResume
        // registers a new receiver.
        if(networkReceiver != null){
            networkReceiver.unregister();
            networkReceiver = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerNetworkReceiver();
    }
}
