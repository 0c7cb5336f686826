/*
 * Robolectric tests of the live-view screen MainYuvShowUI against a test camera. They cover
 * streaming and its shutdown, switching streams, snapshots and recordings with their database
 * rows, sound and push-to-talk, direction control, the landscape layout, and a refused login.
 * setUp fills the camera with frames and records each MediaPlayer that gets created, and open()
 * registers a device and starts the screen. The tests then watch the messages the camera received,
 * through last(type) and receivedTypes(), together with the screen's views.
 */
package com.vs98.tsapp;

import static com.vs98.tsapp.TestSupport.UID;
import static com.vs98.tsapp.TestSupport.await;
import static com.vs98.tsapp.TestSupport.camera;
import static com.vs98.tsapp.TestSupport.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tutk.IOTC.StandInCamera;
import com.vs98.tsapp.db.DBHelper;
import com.vs98.tsapp.db.Pcture;
import com.vs98.tsapp.db.VideoModel;
import com.vs98.tsapp.fragment.MainFragmentActivity;
import com.vs98.tsapp.manager.NetDevManager;
import com.vs98.tsapp.manager.tutk.CppStruct;
import com.vs98.tsapp.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainYuvShowUITest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The create listener runs on whichever thread builds a player, so the list is synchronized;
     * the snapshot test reads its first entry to check the shutter sound.
     */
    private final List<ShadowMediaPlayer> players = Collections.synchronizedList(new ArrayList<ShadowMediaPlayer>());
    private StandInCamera camera;

    @Before
    public void setUp() {
        TestSupport.resetDevices();
        shadowOf(app).grantPermissions(MainFragmentActivity.PERMISSIONS);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Queues 50 pairs of frames with timestamps 0, 40, …, 1960: each pair is a 2000-byte
        // buffer with the key header and a 320-byte buffer with the sound header.
        CppStruct.FrameInfo key = TestSupport.frame(78, 1);
        CppStruct.FrameInfo sound = TestSupport.frame(138, 2);
        camera = camera(UID, "admin", "pw", 3);
        for (int i = 0; i < 50; i++) {
            key.timestamp = i * 40;
            camera.liveFrame(false, CppStruct.toBuffer(key), new byte[2000]);
            sound.timestamp = i * 40;
            camera.liveFrame(true, CppStruct.toBuffer(sound), new byte[320]);
        }
    }

    private ActivityController<MainYuvShowUI> open(String uid) {
        final NetDevManager.NetDevice device = NetDevManager.getInstance().addDevice(item("door", uid, "admin", "pw"));
        // Waits for readiness only when the camera's password is "pw" and it is online, the only
        // case in which the "pw" device added here can become ready.
        if (StandInCamera.get(uid).pass.equals("pw") && StandInCamera.get(uid).online) {
            await(() -> device.isReady());
        }
        return Robolectric.buildActivity(MainYuvShowUI.class, new Intent(app, MainYuvShowUI.class).putExtra("devID", uid)).setup();
    }

    private static int intAt(byte[] body, int offset) {
        return ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN).getInt(offset);
    }

    /**
     * Sends one touch event at (1, 1), with down time equal to event time and no meta state; DOWN
     * and UP are separate calls.
     */
    private static void touch(View v, int action) {
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1, 1, 0));
    }

    /** The snapshot button beside the stream box (the landscape bar holds a hidden one). */
    public static View capture(MainYuvShowUI ui) {
        return TestSupport.seen(((View) ui.findViewById(R.id.code).getParent()).findViewById(R.id.Capture));
    }

    @Test
    public void liveViewStreamsAndStopsOnClose() {
        ActivityController<MainYuvShowUI> controller = open(UID);
        final MainYuvShowUI ui = controller.get();
        // Both message types must arrive first; byte 4 of the last type-800 body is 1 when the
        // screen opens, and the next test expects 2 after a switch.
        await(() -> camera.last(511) != null && camera.last(800) != null);
        assertEquals(1, camera.last(800).body[4]);
        await(() -> ui.glVideoView.getVisibility() == View.VISIBLE);
        // Three seconds of looper time let dev_flow be updated to a value ending in K/s.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        await(() -> ((TextView) ui.findViewById(R.id.dev_flow)).getText().toString().endsWith("K/s"));
        controller.pause().stop().destroy();
        // Destroying the screen must make it send a type-767 message.
        await(() -> camera.last(767) != null);
    }

    @Test
    public void switchingTheStreamSendsTheQualityOfTheOtherStream() {
        ActivityController<MainYuvShowUI> screen = open(UID);
        final MainYuvShowUI ui = screen.get();
        await(() -> camera.last(800) != null);
        View box = TestSupport.seen(ui.findViewById(R.id.code));
        // Saves the box colour before the click, so the switch can be seen as a colour change.
        int hd = ((ColorDrawable) box.getBackground().getCurrent()).getColor();
        box.performClick();
        // After one click, byte 4 must be 2 and byte 5 must be 1.
        await(() -> camera.last(800).body[4] == 2 && camera.last(800).body[5] == 1);
        assertNotEquals(hd, ((ColorDrawable) box.getBackground().getCurrent()).getColor());

        // talk held over a switch comes back on the new stream, and not on later starts
        View talk = ui.findViewById(R.id.btn_talk);
        // Talk is held down across a second switch; three seconds later it must still be selected
        // on the new stream.
        touch(talk, MotionEvent.ACTION_DOWN);
        box.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(talk.isSelected());
        touch(talk, MotionEvent.ACTION_UP);
        // After release, a pause and resume must not turn talk back on.
        screen.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(talk.isSelected());
    }

    @Test
    public void snapshotAndRecordingSaveFilesAndRows() throws Exception {
        TestSupport.mediaDirs();
        final MainYuvShowUI ui = open(UID).get();
        await(() -> ui.glVideoView.getVisibility() == View.VISIBLE);
        // The snapshot must give a Pcture row whose file exists under the picture media directory,
        // a has_pic toast, and a player loaded with raw camera_click.
        capture(ui).performClick();
        await(() -> DBHelper.getInstance(app).findAll(Pcture.class) != null
                && !DBHelper.getInstance(app).findAll(Pcture.class).isEmpty());
        Pcture picture = DBHelper.getInstance(app).findAll(Pcture.class).get(0);
        assertTrue(new File(picture.FilePath).isFile());
        assertTrue(picture.FilePath.startsWith(AppUtils.getMediaDir(AppUtils.MediaType.VS98_MEDIA_PICTURE)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.has_pic), TestSupport.latestToast());
        assertEquals(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.camera_click)),
                players.get(0).getDataSource());

        // The first click starts recording; one more 1000-byte frame is fed, and the file must
        // grow past 1000 bytes before the second click stops it.
        ui.findViewById(R.id.lu_video).performClick();
        assertTrue(ui.findViewById(R.id.lu_video).isSelected());
        camera.liveFrame(false, CppStruct.toBuffer(TestSupport.frame(78, 1)), new byte[1000]);
        await(() -> new File(ui.recordVideoPath).length() > 1000);
        ui.findViewById(R.id.lu_video).performClick();
        // Stopping must leave a VideoModel row whose VideoPath file is non-empty and whose
        // FilePath is an existing file.
        VideoModel video = DBHelper.getInstance(app).findAll(VideoModel.class).get(0);
        assertTrue(new File(video.VideoPath).length() > 0);
        assertTrue(new File(video.FilePath).isFile());
        assertFalse(ui.findViewById(R.id.lu_video).isSelected());

        // with no folder to record into nothing records, and the button stays off
        File videos = new File(video.VideoPath).getParentFile();
        // File.delete() removes only empty directories, so the files are deleted first.
        for (File f : videos.listFiles()) {
            f.delete();
        }
        videos.delete();
        // With the folder gone, a click must not select the button.
        ui.findViewById(R.id.lu_video).performClick();
        assertFalse(ui.findViewById(R.id.lu_video).isSelected());
    }

    @Test
    public void soundAndPushToTalk() {
        final MainYuvShowUI ui = open(UID).get();
        await(() -> ui.glVideoView.getVisibility() == View.VISIBLE);
        // Turning sound on must set play_sound_text to the voice string.
        ui.findViewById(R.id.play_sound).performClick();
        assertEquals(app.getString(R.string.voice), ((TextView) ui.findViewById(R.id.play_sound_text)).getText());
        View talk = ui.findViewById(R.id.btn_talk);
        // without the microphone permission a press only asks for it
        shadowOf(app).denyPermissions("android.permission.RECORD_AUDIO");
        touch(talk, MotionEvent.ACTION_DOWN);
        touch(talk, MotionEvent.ACTION_UP);
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO");
        touch(talk, MotionEvent.ACTION_DOWN);
        // Once granted, a press must send an 848 message and the camera must receive talk audio;
        // release must send 849.
        await(() -> camera.last(848) != null && !camera.talkAudio.isEmpty());
        touch(talk, MotionEvent.ACTION_UP);
        await(() -> camera.last(849) != null);
        assertEquals(1, java.util.Collections.frequency(camera.receivedTypes(), 848));
    }

    @Test
    public void ptzDirectionIsSentAndReleaseStops() {
        final MainYuvShowUI ui = open(UID).get();
        await(() -> camera.last(511) != null);
        ViewGroup gl = ui.findViewById(R.id.openGlView);
        View up = null;
        // The first plain Button in openGlView is used as the direction key; CompoundButton
        // subclasses such as toggles and checkboxes are skipped.
        for (int i = 0; i < gl.getChildCount(); i++) {
            if (gl.getChildAt(i) instanceof android.widget.Button && !(gl.getChildAt(i) instanceof android.widget.CompoundButton)) {
                up = gl.getChildAt(i);
                break;
            }
        }
        touch(up, MotionEvent.ACTION_DOWN);
        // Pressing must send a 4097 message with body[0] set to 1, and releasing one with body[0]
        // set to 0.
        await(() -> camera.last(4097) != null && camera.last(4097).body[0] == 1);
        touch(up, MotionEvent.ACTION_UP);
        await(() -> camera.last(4097).body[0] == 0);
    }

    @Test
    public void fullScreenShowsTheLandscapeBarAndBackReturns() {
        ActivityController<MainYuvShowUI> controller = open(UID);
        MainYuvShowUI ui = controller.get();
        Configuration landscape = new Configuration(ui.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // setQualifiers switches the resource qualifiers before configurationChange so that
        // landscape resources are used; llCtrlInfo must then be GONE, and VISIBLE again after the
        // portrait change.
        RuntimeEnvironment.setQualifiers("land");
        controller.configurationChange(landscape);
        assertEquals(View.GONE, ui.findViewById(R.id.llCtrlInfo).getVisibility());
        RuntimeEnvironment.setQualifiers("port");
        Configuration portrait = new Configuration(landscape);
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        controller.configurationChange(portrait);
        assertEquals(View.VISIBLE, ui.findViewById(R.id.llCtrlInfo).getVisibility());
    }

    @Test
    public void refusedOrOfflineDeviceShowsTheMessage() {
        // The camera accepts only "other", so the device added with "pw" fails authentication.
        camera("WRONGPASSWORDCAMERA1", "admin", "other", 3);
        final NetDevManager.NetDevice device = NetDevManager.getInstance().addDevice(item("yard", "WRONGPASSWORDCAMERA1", "admin", "pw"));
        NetDevManager.getInstance().setStatusListener(null);
        MainYuvShowUI ui = Robolectric.buildActivity(MainYuvShowUI.class,
                new Intent(app, MainYuvShowUI.class).putExtra("devID", "WRONGPASSWORDCAMERA1")).setup().get();
        await(() -> device.isAuthFailed());
        // onLoginResult is called directly with false once authentication has failed; of the
        // screens opened afterwards, the last must show login_fail in In_the_load.
        ui.onLoginResult("WRONGPASSWORDCAMERA1", false);
        Robolectric.buildActivity(MainYuvShowUI.class,
                new Intent(app, MainYuvShowUI.class).putExtra("devID", "WRONGPASSWORDCAMERA1")).setup();
        ActivityController<MainYuvShowUI> again = Robolectric.buildActivity(MainYuvShowUI.class,
                new Intent(app, MainYuvShowUI.class).putExtra("devID", "WRONGPASSWORDCAMERA1")).setup();
        assertEquals(app.getString(R.string.login_fail), ((TextView) again.get().findViewById(R.id.In_the_load)).getText());
    }
}
