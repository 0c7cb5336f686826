/*
 * Application subclass that sets up global state in onCreate: it stores itself as the static
 * instance, initialises the utility library, tracks activity starts and stops, starts the
 * network-state service and listener, and configures the image loader on a background thread. The
 * lifecycle callbacks and the network listener share the inBackground flag. When the last started
 * activity stops, a delayed message disconnects every device after 30 s, unless an activity starts
 * first, which cancels it and reconnects. A network that comes back triggers a full reconnect only
 * while in the foreground. Static fields hold display options and flags that other classes read.
 */
package com.vs98.tsapp.others;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.blankj.utilcode.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.vs98.tsapp.R;
import com.vs98.tsapp.manager.NetDevManager;
import com.vs98.tsapp.server.MyNetworkStateService;
import com.vs98.tsapp.server.NetworkBroadcastReceiverHelper;
import com.vs98.tsapp.util.ImagePathUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyAppLication extends Application {
    public static final String TAG = MyAppLication.class.getSimpleName();

    public static DisplayImageOptions roundedOptions;
    public static DisplayImageOptions loadingOptions;
    public static DisplayImageOptions failOptions;
    public static DisplayImageOptions cacheOptions;
    public static boolean flowEnabled;
    public static boolean appStarted;
    /**
     * Until onCreate replaces it, this is an object the framework never attached, so getAppContext
     * depends on onCreate having run first.
     */
    private static MyAppLication instance = new MyAppLication();
    /** Devices whose firmware is being updated, and those of them that failed a login meanwhile. */
    public static Map<String, Boolean> updatingDevices = new HashMap<String, Boolean>();
    public static Map<String, Boolean> updateLoginFailed = new HashMap<String, Boolean>();
    public static boolean startupDone = false;
    public static List<WeakReference<Activity>> activityRefs = new ArrayList();
    private NetworkBroadcastReceiverHelper networkHelper;
    /**
     * Set when no activity is started and cleared when one starts again; onConnected reads it to
     * decide whether to reconnect.
     */
    private boolean inBackground = false;
    // Message 1 disconnects all devices once the app has stayed in the background
    private Handler delayHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                NetDevManager.getInstance().disconnectAll();
            }

        }
    };


    public MyAppLication() {
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    private void initNetworkListener() {
        // The service is started before the receiver is registered.
        Intent i = new Intent(this, MyNetworkStateService.class);
        this.startService(i);
        this.networkHelper = new NetworkBroadcastReceiverHelper(this, new NetworkBroadcastReceiverHelper.OnNetworkStateChangedListener() {
            public void onWiFiConnected() {
            }

            public void onMobConnected() {
            }

            public void onConnected() {
                // In the background nothing is reconnected here; onActivityStarted reconnects when
                // the app returns.
                if (!inBackground) {
                    NetDevManager.getInstance().disconnectAll();
                    NetDevManager.getInstance().reconnectAll(true);
                }

            }

            public void onDisConnected() {
                NetDevManager.getInstance().disconnectAll();
            }
        });
        this.networkHelper.register();
    }

    private void registerLifecycleCallbacks() {
        this.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            // Counts activities that are started and not yet stopped. For example, A starts (1), B
            // starts (2), A stops (1): the app is still in the foreground.
            private int activityCount = 0;

            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            public void onActivityStarted(Activity activity) {
                // On first launch inBackground is false, so this reconnect only runs when the app
                // comes back from the background. removeMessages drops the pending disconnect if
                // 30 s have not yet passed.
                if (this.activityCount == 0 && inBackground) {
                    delayHandler.removeMessages(1);
                    inBackground = false;
                    NetDevManager.getInstance().reconnectAll(false);
                }

                ++this.activityCount;
            }

            public void onActivityResumed(Activity activity) {
            }

            public void onActivityPaused(Activity activity) {
            }

            public void onActivityStopped(Activity activity) {
                --this.activityCount;
                if (this.activityCount == 0) {
                    inBackground = true;
                    // 30000 ms: returning within 30 s keeps the device connections open.
                    delayHandler.sendEmptyMessageDelayed(1, 30000L);
                }
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    private void initImageLoader() {
        (new Thread(new Runnable() {
            public void run() {
                // A background priority, so this setup does not compete with the UI thread.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                // Called only for its side effect; the returned instance is not kept.
                NetDevManager.getInstance();
                // Defaults to true when the preference has never been stored.
                flowEnabled = ImagePathUtils.getPreferenceBoolean(MyAppLication.this, "key_flow", true);
                // Uses 10% of the available memory for the memory cache, decodes images no larger
                // than 480x800, and limits the disk cache to 52428800 bytes (50 MiB) and 200
                // files.
                ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(MyAppLication.this).memoryCacheSizePercentage(10).memoryCacheExtraOptions(480, 800).diskCacheExtraOptions(480, 800, null).diskCacheSize(52428800).diskCacheFileCount(200).build();
                ImageLoader.getInstance().init(config);
                // The four option fields stay null until this thread reaches these lines.
                MyAppLication.roundedOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).resetViewBeforeLoading(true).displayer(new RoundedBitmapDisplayer(8)).build();
                MyAppLication.cacheOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).resetViewBeforeLoading(true).build();
                // RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888.
                MyAppLication.loadingOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.tulips).showImageOnFail(R.drawable.tulips).cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
                MyAppLication.failOptions = new DisplayImageOptions.Builder().showImageOnFail(R.drawable.tulips).cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
            }
        })).start();
    }

    public void onCreate() {
        super.onCreate();
        // Set first so that the calls below, and anything they start, can use getAppContext.
        instance = this;
        Utils.init(this);
        this.registerLifecycleCallbacks();
        this.initNetworkListener();
        this.initImageLoader();
    }

    public void onTerminate() {
        // Stops the service started in initNetworkListener.
        Intent i = new Intent(this, MyNetworkStateService.class);
        this.stopService(i);
        super.onTerminate();
    }
}
