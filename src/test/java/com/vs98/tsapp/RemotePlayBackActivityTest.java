/*
 * Drives the remote playback screen against a StandInCamera that answers requests of type 792 with
 * 793 and 794 with 795, then checks from the requests the camera received what each user action
 * sends. setUp registers those replies, adds the device to NetDevManager and waits until it is
 * ready, so each test opens the screen on a connected device. The helpers day and records build
 * the little-endian bodies the camera is matched on and answers with; command and param read
 * fields back out of the latest 794 request.
 */
package com.vs98.tsapp;

import static com.vs98.tsapp.TestSupport.UID;
import static com.vs98.tsapp.TestSupport.await;
import static com.vs98.tsapp.TestSupport.camera;
import static com.vs98.tsapp.TestSupport.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tutk.IOTC.StandInCamera;
import com.vs98.PlaySDK.AVPlaySDK;
import com.vs98.PlaySDK.GL2JNIView;
import com.vs98.tsapp.db.DBHelper;
import com.vs98.tsapp.db.Pcture;
import com.vs98.tsapp.fragment.MainFragmentActivity;
import com.vs98.tsapp.manager.NetDevManager;
import com.vs98.tsapp.manager.tutk.CppStruct;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class RemotePlayBackActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Calendar today = Calendar.getInstance();
    private StandInCamera camera;

    /**
     * Eight-byte little-endian body: an int 0, the year as a short, then the month and the day as
     * bytes; Calendar months count from 0, so the index is raised by one (index 0, January,
     * becomes 1). setUp passes it with each 792 reply to pick which answer a given day's request
     * gets.
     */
    private static byte[] day(Calendar c) {
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(0).putShort((short) c.get(Calendar.YEAR))
                .put((byte) (c.get(Calendar.MONTH) + 1)).put((byte) c.get(Calendar.DAY_OF_MONTH)).array();
    }

    /**
     * Builds a 793 answer with one event per given hour today: a 12-byte header (an int 0, the
     * count as an int, the bytes 0 and 1, the count again as a byte, a 0), then 20 bytes per
     * event, the size toBuffer must give for an SAvEvent or put overflows the buffer. records(1,
     * 5) is 12 + 2 × 20 = 52 bytes; records() is the bare header with count 0.
     */
    private byte[] records(int... hours) {
        ByteBuffer b = ByteBuffer.allocate(12 + hours.length * 20).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0).putInt(hours.length).put((byte) 0).put((byte) 1).put((byte) hours.length).put((byte) 0);
        for (int h : hours) {
            CppStruct.SAvEvent e = new CppStruct.SAvEvent();
            for (CppStruct.STimeDay t : new CppStruct.STimeDay[]{e.stBeginTime, e.stEndTime}) {
                t.year = (short) today.get(Calendar.YEAR);
                t.month = (byte) (today.get(Calendar.MONTH) + 1);
                t.day = (byte) today.get(Calendar.DAY_OF_MONTH);
                t.hour = (byte) h;
            }
            // Begin and end share today's date and hour h; only the end gets minute 30.
            e.stEndTime.minute = 30;
            b.put(CppStruct.toBuffer(e));
        }
        return b.array();
    }

    @Before
    public void setUp() {
        TestSupport.resetDevices();
        TestSupport.mediaDirs();
        shadowOf(app).grantPermissions(MainFragmentActivity.PERMISSIONS);
        Calendar yesterday = (Calendar) today.clone();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // Codec 78 with flag 1 is an H.264 key frame, as TestSupport.frame documents.
        CppStruct.FrameInfo key = TestSupport.frame(78, 1);
        // the device's time of 01:00:00 today
        Calendar one = new GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), 1, 0, 0);
        // The timestamp is local 01:00 shifted by the zone's raw offset, i.e. the wall-clock 01:00
        // written as if it were UTC, which is why curTime must later read 01:00:00; in a zone at
        // UTC+2 the epoch seconds of local 01:00 get 7200 added.
        key.utctime = (int) (one.getTimeInMillis() / 1000 + today.getTimeZone().getRawOffset() / 1000);
        // Today gets events at 01:00 and 05:00 and yesterday none; a 794 body whose int at offset
        // 4 is 16, the field command reads, gets the replay-started answer, and replayFrame gives
        // the replay this key frame header with a 500-byte zero payload.
        camera = camera(UID, "admin", "pw", 3)
                .reply(792, day(today), 793, records(1, 5))
                .reply(792, day(yesterday), 793, records())
                .reply(794, new byte[]{0, 0, 0, 0, 16, 0, 0, 0}, 795, TestSupport.replayStarted())
                .replayFrame(false, CppStruct.toBuffer(key), new byte[500]);
        final NetDevManager.NetDevice device = NetDevManager.getInstance().addDevice(item("door", UID, "admin", "pw"));
        // Waiting here means the screen opens on a ready device instead of racing the connection.
        await(() -> device.isReady());
    }

    /**
     * Reads the little-endian int at byte offset 4 of a request body, e.g. 16 from the body
     * {0,0,0,0,16,0,0,0} registered in setUp.
     */
    private static int command(StandInCamera.IoCtrl m) {
        return ByteBuffer.wrap(m.body).order(ByteOrder.LITTLE_ENDIAN).getInt(4);
    }

    /**
     * The int at offset 8, which is what tells the two play-button requests apart.
     */
    private static int param(StandInCamera.IoCtrl m) {
        return ByteBuffer.wrap(m.body).order(ByteOrder.LITTLE_ENDIAN).getInt(8);
    }

    @Test
    public void daysRecordsAreDrawnPlayedSeekedPausedCapturedAndStopped() throws Exception {
        ActivityController<RemotePlayBackActivity> controller = Robolectric.buildActivity(RemotePlayBackActivity.class,
                new Intent(app, RemotePlayBackActivity.class).putExtra("remoteDevID", UID)).setup();
        final RemotePlayBackActivity screen = controller.get();
        // The bar row is the second child of the time view container and gets one child per
        // recorded event, so two for records(1, 5).
        final ViewGroup bars = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.timeViewCont)).getChildAt(1);
        await(() -> bars.getChildCount() == 2);
        // The screen starts the replay by itself once the day's records arrive; command 16 is the
        // one replayStarted answers.
        await(() -> camera.last(794) != null && command(camera.last(794)) == 16);
        // the first frame is shown (the player's clock runs) before the user acts on the video
        final GL2JNIView video = screen.findViewById(R.id.glview);
        await(() -> AVPlaySDK.getInstance().PlayerGetCurrentTime(video.renderer.playerHandle) > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // This text can only come from the key frame's utctime set in setUp.
        await(() -> ((TextView) screen.findViewById(R.id.curTime)).getText().toString().equals("01:00:00"));

        View ruler = screen.findViewById(R.id.horizontalScrollView);
        ruler.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Scrolling the ruler between a down and an up plays the part of a drag; after 300 ms of
        // looper time the release must have produced a 794 request with command 6.
        ruler.scrollTo(ruler.getScrollX() + 100, 0);
        ruler.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        await(() -> command(camera.last(794)) == 6);

        // The first tap must send command 0 with param 1 and the second command 0 with param 0;
        // awaiting each in turn also checks their order.
        TestSupport.seen(screen.findViewById(R.id.remote_to_play)).performClick();
        await(() -> command(camera.last(794)) == 0 && param(camera.last(794)) == 1);
        TestSupport.seen(screen.findViewById(R.id.remote_to_play)).performClick();
        await(() -> command(camera.last(794)) == 0 && param(camera.last(794)) == 0);

        TestSupport.seen(screen.findViewById(R.id.remote_to_capture)).performClick();
        // The capture must store exactly one Pcture row; it writes into the media folders
        // mediaDirs made in setUp.
        assertEquals(1, DBHelper.getInstance(app).findAll(Pcture.class).size());

        controller.pause().stop().destroy();
        // Tearing the screen down must send a final 794 request with command 1.
        await(() -> command(camera.last(794)) == 1);
    }

    @Test
    public void aDayWithoutRecordsShowsTheMessage() {
        final RemotePlayBackActivity screen = Robolectric.buildActivity(RemotePlayBackActivity.class,
                new Intent(app, RemotePlayBackActivity.class).putExtra("remoteDevID", UID)).setup().get();
        await(() -> camera.last(792) != null);
        // Going back one day asks for yesterday, whose reply is records() with no events, so the
        // no-records toast must appear.
        TestSupport.seen(screen.findViewById(R.id.befor_day)).performClick();
        await(() -> app.getString(R.string.no_remote_recod).equals(TestSupport.latestToast()));
        // Exactly two 792 queries: today's on opening and yesterday's after the tap.
        assertEquals(2, camera.receivedTypes().stream().filter(t -> t == 792).count());
    }
}
