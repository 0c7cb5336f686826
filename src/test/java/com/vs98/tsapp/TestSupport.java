package com.vs98.tsapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tutk.IOTC.StandInCamera;
import com.vs98.tsapp.db.DevItem;
import com.vs98.tsapp.manager.NetDevManager;
import com.vs98.tsapp.manager.tutk.CppStruct;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/** Resets the app's process-wide singletons, which outlive one Robolectric test, and waits. */
public class TestSupport {
    public static final String UID = "ABCDEFGHIJKLMNOPQRST";

    /**
     * Only fields declared on cls itself are found, not inherited ones; any failure becomes an
     * AssertionError.
     */
    public static void setStatic(Class<?> cls, String name, Object value) {
        try {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static void resetDatabase() {
        setStatic(com.vs98.tsapp.db.DBHelper.class, "db", null);
    }

    /** The phone is on Wi-Fi (or on the given network type, or on none). */
    public static void network(int type, boolean connected) {
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo info = org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                connected ? android.net.NetworkInfo.DetailedState.CONNECTED : android.net.NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? android.net.NetworkInfo.State.CONNECTED : android.net.NetworkInfo.State.DISCONNECTED);
        // Networks are cleared first, so only the given one stays known and active.
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).addNetwork(org.robolectric.shadows.ShadowNetwork.newInstance(type), info);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /** The media folders, as the main screen makes them on a phone (which has a DCIM folder). */
    public static void mediaDirs() {
        // DCIM is made first, then one folder per MediaType.
        new java.io.File(android.os.Environment.getExternalStorageDirectory(), "DCIM").mkdirs();
        for (com.vs98.tsapp.util.AppUtils.MediaType type : com.vs98.tsapp.util.AppUtils.MediaType.values()) {
            com.vs98.tsapp.util.AppUtils.createDir(com.vs98.tsapp.util.AppUtils.getMediaDir(type));
        }
    }

    /** No device in the manager, no stand-in camera, the manager's work loop running. */
    public static void resetDevices() {
        resetDatabase();
        NetDevManager manager = NetDevManager.getInstance();
        manager.syncDevices(new ArrayList<DevItem>());
        StandInCamera.clear();
        manager.reconnectAll(false);
        manager.setStatusListener(null);
        manager.setMessageListener(null);
        network(android.net.ConnectivityManager.TYPE_WIFI, true);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // a new process has no click sound player yet (one from an earlier test would not be made anew)
        setStatic(com.vs98.tsapp.util.AudioUtils.class, "player", null);
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // Robolectric's MediaPlayer shadow needs media info for each source it is given. Each
        // sound gets 100 ms of length and no preparation delay.
        for (int raw : new int[]{R.raw.camera_click, R.raw.cam_start, R.raw.cam_stop}) {
            org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(app,
                    android.net.Uri.parse("android.resource://" + app.getPackageName() + "/" + raw)),
                    new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(100, 0));
        }
    }

    /** The text of the latest toast (ToastUtils shows it in a view of its own). */
    public static String latestToast() {
        android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
        // Returns null when no toast has been shown yet.
        if (toast == null) {
            return null;
        }
        android.widget.TextView text = toast.getView().findViewById(android.R.id.message);
        return text.getText().toString();
    }

    /** The control as a user sees it: shown, with a size, on the screen. */
    public static android.view.View seen(android.view.View control) {
        // Fails when the control is hidden, has no size, or lies off the screen.
        org.junit.Assert.assertTrue(control.getGlobalVisibleRect(new android.graphics.Rect()));
        return control;
    }

    /** Idles the main looper until the condition holds, for at most 10 s. */
    public static void await(Callable<Boolean> condition) {
        // The 10 s limit is wall time, not looper time; each pass idles the looper, checks, then
        // sleeps 20 ms.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // An exception thrown by the condition fails at once and is not retried.
            throw new AssertionError(e);
        }
        fail("condition not met within 10 s");
    }

    public static DevItem item(String name, String devID, String user, String pass) {
        DevItem item = new DevItem();
        item.setDevName(name);
        item.setDevID(devID);
        item.setUser(user);
        item.setPass(pass);
        return item;
    }

    /** A frame header of the codec (78 H.264, 138 G.711A) with the flags (1: key frame). */
    public static CppStruct.FrameInfo frame(int codec, int flags) {
        CppStruct.FrameInfo info = new CppStruct.FrameInfo();
        info.codec_id = (short) codec;
        info.flags = (byte) flags;
        return info;
    }

    /** The camera's answer to a replay start: the replay runs on AV channel 5. */
    public static byte[] replayStarted() {
        CppStruct.SMsgAVIoctrlPlayRecordResp started = new CppStruct.SMsgAVIoctrlPlayRecordResp();
        started.command = 16;
        started.result = 5;
        return CppStruct.toBuffer(started);
    }

    /** A stand-in camera that answers the capability request and the heartbeat. */
    public static StandInCamera camera(String uid, String user, String pass, int devType) {
        CppStruct.SMsgAVIoctrlGetCapacityResp capacity = new CppStruct.SMsgAVIoctrlGetCapacityResp();
        capacity.devType = (byte) devType;
        capacity.suportAudioIn = 1;
        capacity.suportAudioOut = 1;
        capacity.suportPTZ = 1;
        // 640 is answered with 641 and the capabilities, and 2192 with 2193 and 8 zero bytes.
        return StandInCamera.add(uid, user, pass)
                .reply(640, 641, CppStruct.toBuffer(capacity))
                .reply(2192, 2193, new byte[8]);
    }
}
