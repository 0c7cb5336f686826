/*
 * Tests NetDevManager against StandInCamera instances registered by TestSupport. It covers login
 * results and error codes, the PTZ command bytes, record search and replay control, reconnecting
 * after network loss and after the app goes to the background, and the saved result of the device
 * check. Each setUp replaces the status listener of the shared singleton with one that appends
 * error codes to errors. connect adds a device and blocks until it is ready. Later assertions read
 * the last request body the camera received for a given command number.
 */
package com.vs98.tsapp.manager;

import static com.vs98.tsapp.TestSupport.UID;
import static com.vs98.tsapp.TestSupport.await;
import static com.vs98.tsapp.TestSupport.camera;
import static com.vs98.tsapp.TestSupport.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.tutk.IOTC.StandInCamera;
import com.vs98.tsapp.TestSupport;
import com.vs98.tsapp.db.DBHelper;
import com.vs98.tsapp.db.DevItem;
import com.vs98.tsapp.manager.tutk.CppStruct;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetDevManagerTest {
    private final NetDevManager manager = NetDevManager.getInstance();
    /**
     * A synchronized list, so the listener's appends and the reads polled by await are serialized.
     */
    private final List<Integer> errors = Collections.synchronizedList(new ArrayList<Integer>());

    @Before
    public void setUp() {
        TestSupport.resetDevices();
        // Only error codes matter here; login results are ignored.
        manager.setStatusListener(new NetDevManager.StatusListener() {
            public void onError(String devID, String from, int errCode) {
                errors.add(errCode);
            }

            public void onLoginResult(String devID, boolean succ) {
            }
        });
    }

    /**
     * Adds the camera's UID under the name door with the pw credentials and waits until the device
     * is ready.
     */
    private NetDevManager.NetDevice connect(StandInCamera camera) {
        final NetDevManager.NetDevice device = manager.addDevice(item("door", camera.uid, "admin", "pw"));
        await(() -> device.isReady());
        return device;
    }

    @Test
    public void connectsAndReportsLoginFailures() {
        camera(UID, "admin", "pw", 2);
        NetDevManager.NetDevice device = connect(StandInCamera.get(UID));
        assertTrue(device.supportsAudioIn() && device.supportsAudioOut() && device.supportsPTZ());
        // The camera registered here with 2 reports audio in, audio out and PTZ, and a panoramic
        // lens.
        assertTrue(device.isPanoramic());
        assertNotNull(manager.getSessionInfo(UID));

        camera("WRONGPASSWORDCAMERA1", "admin", "other", 3);
        final NetDevManager.NetDevice refused = manager.addDevice(item("yard", "WRONGPASSWORDCAMERA1", "admin", "pw"));
        // The mismatched password shows up as error -4 and leaves the device in the auth-failed
        // state.
        await(() -> errors.contains(-4));
        assertTrue(refused.isAuthFailed());

        final NetDevManager.NetDevice unknown = manager.addDevice(item("nowhere", "UNKNOWNCAMERAUID0001", "admin", "pw"));
        // A UID with no registered camera ends with error -3.
        await(() -> unknown.getErrCode() == -3);

        // A registered camera marked as not online gives -5, and the device stays offline.
        camera("OFFLINECAMERAUID0001", "admin", "pw", 3).online = false;
        final NetDevManager.NetDevice offline = manager.addDevice(item("attic", "OFFLINECAMERAUID0001", "admin", "pw"));
        await(() -> offline.getErrCode() == -5);
        assertFalse(offline.isOnline());
    }

    @Test
    public void ptzCommandCarriesTheMappedControl() {
        final StandInCamera camera = camera(UID, "admin", "pw", 3);
        connect(camera);
        // The test expects 5 with 40 to arrive as body bytes 1 and 40, and 35 with 3 to arrive as
        // 12 with 3 at byte 2.
        manager.sendPtzCmd(UID, 5, (byte) 40, 0);
        await(() -> camera.last(4097) != null);
        byte[] body = camera.last(4097).body;
        assertEquals(1, body[0]);
        assertEquals(40, body[1]);

        manager.sendPtzCmd(UID, 35, (byte) 3, 0);
        // last(4097) still holds the first command until the second arrives, so the wait keys on
        // the new first byte.
        await(() -> camera.last(4097).body[0] == 12);
        assertEquals(3, camera.last(4097).body[2]);
    }

    /**
     * Builds one little-endian record reply. A 12-byte header holds two ints, 0 and 3, then the
     * bytes 0, endflag, the event count and 0. After it comes one 20-byte SAvEvent per hour,
     * running from hour:00 to hour:30 in 2024. recordPacket(0, 1, 2) is 12 + 2 * 20 = 52 bytes.
     */
    private static byte[] recordPacket(int endflag, int... hours) {
        ByteBuffer b = ByteBuffer.allocate(12 + hours.length * 20).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0).putInt(3).put((byte) 0).put((byte) endflag).put((byte) hours.length).put((byte) 0);
        for (int h : hours) {
            CppStruct.SAvEvent e = new CppStruct.SAvEvent();
            e.stBeginTime.year = 2024;
            e.stBeginTime.hour = (byte) h;
            e.stEndTime.year = 2024;
            e.stEndTime.hour = (byte) h;
            e.stEndTime.minute = 30;
            b.put(CppStruct.toBuffer(e));
        }
        return b.array();
    }

    /**
     * Reads the little-endian int at offset 4: a body starting 0,0,0,0,16,0,0,0 gives 16.
     */
    private static int command(byte[] body) {
        return ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN).getInt(4);
    }

    @Test
    public void searchesRecordsAndControlsTheReplay() {
        CppStruct.FrameInfo key = TestSupport.frame(78, 1);
        key.utctime = 1000;
        // Queues two record replies under 792/793, first hours 1 and 2 with endflag 0 and then
        // hour 5 with endflag 1, plus replies for 794 and 795 and one replay frame with utctime
        // 1000.
        final StandInCamera camera = camera(UID, "admin", "pw", 3)
                .reply(792, 793, recordPacket(0, 1, 2))
                .reply(792, 793, recordPacket(1, 5))
                .reply(794, new byte[]{0, 0, 0, 0, 16, 0, 0, 0}, 795, TestSupport.replayStarted())
                .replayFrame(false, CppStruct.toBuffer(key), new byte[]{1, 2, 3});
        connect(camera);

        final List<Integer> hours = Collections.synchronizedList(new ArrayList<Integer>());
        final boolean[] ended = {false};
        CppStruct.STimeDay day = new CppStruct.STimeDay();
        day.year = 2024;
        day.month = 3;
        day.day = 4;
        assertTrue(manager.searchRecordFile(UID, day, new NetDevManager.RecordSearchListener() {
            public void onRecordList(ArrayList<CppStruct.SAvEvent> list) {
                for (CppStruct.SAvEvent e : list) {
                    hours.add((int) e.stBeginTime.hour);
                }
            }

            public void onEnd() {
                ended[0] = true;
            }
        }));
        // The test expects onEnd after the packet with endflag 1, with the hours from both packets
        // delivered in order.
        await(() -> ended[0]);
        assertEquals(java.util.Arrays.asList(1, 2, 5), hours);
        byte[] request = camera.last(792).body;
        assertEquals(23, request[4 + 8 + 5]);

        final List<Integer> frames = Collections.synchronizedList(new ArrayList<Integer>());
        Object replay = manager.replayStart(UID, day, new NetDevManager.FrameListener() {
            public void onVideoInfo(int videoCodec, int audioCodec, int sample, int channels, int width) {
            }

            public void onFrame(byte[] data, int length, int type, int keyFrame, long pts) {
                frames.add(length);
            }
        }, null);
        // Once a frame has arrived, the last 794 request must carry command 16.
        await(() -> !frames.isEmpty());
        assertEquals(16, command(camera.last(794).body));

        // Seek, pause and stop each send another 794 request, whose command the test expects to be
        // 6, 0 and 1 in turn.
        assertTrue(manager.replaySeek(replay, day, 0));
        await(() -> command(camera.last(794).body) == 6);
        assertTrue(manager.replayPause(replay, true));
        await(() -> command(camera.last(794).body) == 0);
        manager.stopReplay(replay);
        await(() -> command(camera.last(794).body) == 1);
    }

    /**
     * Replaces the active network with a Wi-Fi entry in the given state, broadcasts the
     * connectivity change, and idles so that registered receivers run before it returns.
     */
    private void setNetwork(boolean connected) {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void networkLossAndBackgroundDisconnectAndComingBackReconnects() {
        final NetDevManager.NetDevice first = connect(camera(UID, "admin", "pw", 3));
        final NetDevManager.NetDevice second = connect(camera("SECONDCAMERAUID00001", "admin", "pw", 3));

        setNetwork(false);
        // Losing the network takes both devices offline; restoring it brings both back to ready.
        await(() -> !first.isOnline() && !second.isOnline());
        setNetwork(true);
        await(() -> first.isReady() && second.isReady());

        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        // With the only activity stopped the app is in the background; the devices stay online
        // through 29 s of looper time and drop within the next second.
        screen.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertTrue(first.isOnline());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await(() -> !first.isOnline() && !second.isOnline());
        // Starting the activity again reconnects both devices.
        screen.start();
        await(() -> first.isReady() && second.isReady());
    }

    @Test
    public void deviceCheckRefusalIsSaved() throws Exception {
        // CheckServer listens on port 443 with a keystore loaded from the test resources.
        standin.CheckServer server = new standin.CheckServer(443,
                getClass().getResourceAsStream("/service.example.p12"), "changeit".toCharArray());
        try {
            camera(UID, "admin", "pw", 3);
            DevItem saved = item("door", UID, "admin", "pw");
            DBHelper.getInstance(RuntimeEnvironment.getApplication()).save(saved);
            // The row is saved first so the device check has a stored row to update.
            manager.addDevice(saved);
            // Waits until the device check marks the saved row as checked; the refusal is stored
            // as isAllow false.
            await(() -> {
                DevItem row = DBHelper.getInstance(RuntimeEnvironment.getApplication()).findFirst(
                        com.lidroid.xutils.db.sqlite.Selector.from(DevItem.class).where("devID", "=", UID));
                return row.isChecked();
            });
            DevItem row = DBHelper.getInstance(RuntimeEnvironment.getApplication()).findFirst(
                    com.lidroid.xutils.db.sqlite.Selector.from(DevItem.class).where("devID", "=", UID));
            assertFalse(row.isAllow());
        } finally {
            server.stop();
        }
    }
}
