/*
 * Drives the album tab of MainFragmentActivity. Each test first writes pictures or videos into the
 * media directories and saves them in the database. album() builds the activity and stores it in
 * main, so page, cell and day only work after it has run. Those helpers find a pager page
 * fragment, then a day row of its outer RecyclerView, then a cell of that row's inner
 * RecyclerView. The tests cover grouping by day with the newest first, the full-screen viewer,
 * deleting in edit mode after a confirm, video playback, and which local day a fresh snapshot is
 * filed under.
 */
package com.vs98.tsapp.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tutk.IOTC.StandInCamera;
import com.vs98.PlaySDK.AVPlaySDK;
import com.vs98.tsapp.LocalPlayBackActivity;
import com.vs98.tsapp.MainYuvShowUI;
import com.vs98.tsapp.R;
import com.vs98.tsapp.TestSupport;
import com.vs98.tsapp.db.DBHelper;
import com.vs98.tsapp.db.Pcture;
import com.vs98.tsapp.db.VideoModel;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainFragmentActivity main;

    @Before
    public void setUp() {
        TestSupport.resetDevices();
        TestSupport.mediaDirs();
        // Granted up front so that MainFragmentActivity has nothing to ask for when it starts.
        shadowOf(app).grantPermissions(MainFragmentActivity.PERMISSIONS);
    }

    /**
     * Writes a 64x48 JPEG of one colour at quality 90, so the thumbnail loader has a real image to
     * decode.
     */
    private static void jpeg(String path) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 80, 40));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /**
     * date counts days since the epoch and time is that day's UTC midnight in milliseconds: 19001
     * gives 19001 * 86400000 = 1641686400000, which the first test expects to see under
     * 2022-01-09.
     */
    private Pcture picture(String name, int date) throws Exception {
        Pcture p = new Pcture();
        p.FilePath = AppUtils.getMediaDir(AppUtils.MediaType.VS98_MEDIA_PICTURE) + name;
        jpeg(p.FilePath);
        p.date = date;
        p.time = date * 86400000L;
        p.type = -1;
        DBHelper.getInstance(app).save(p);
        return p;
    }

    private View album() {
        main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        // The main tab host is the second child of the pager's parent, and its tab 1 is the album.
        FragmentTabHost tabs = (FragmentTabHost) ((ViewGroup) main.findViewById(R.id.main_pager).getParent()).getChildAt(1);
        tabs.setCurrentTab(1);
        // Idling the main looper lets the tab switch and its fragment transactions finish before
        // fragment3's view is read.
        shadowOf(Looper.getMainLooper()).idle();
        return main.fragment3.getView();
    }

    /** The page that the album's pager shows. */
    private View page(int i) {
        // FragmentPagerAdapter tags each page fragment as android:switcher:<pager id>:<position>;
        // page 0 holds the pictures and page 1 the videos.
        return main.fragment3.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.local_pager + ":" + i).getView();
    }

    /** Cell i of day row `group` on page `page` as the screen lays it out: it has a size and its thumbnail. */
    private View cell(int page, int group, int i) {
        // Idles first so that both RecyclerViews have bound and laid out their children before any
        // child is fetched by index.
        shadowOf(Looper.getMainLooper()).idle();
        View row = ((RecyclerView) page(page).findViewById(R.id.rec_video_recyclerview)).getChildAt(group);
        View cell = ((RecyclerView) row.findViewById(R.id.demo_out_recyclerview)).getChildAt(i);
        assertTrue(cell.getWidth() > 0 && cell.getHeight() > 0);
        final ImageView thumbnail = cell.findViewById(R.id.demo_inner_img);
        // The thumbnail arrives after the cell is bound, so this polls until the ImageView has a
        // drawable.
        TestSupport.await(() -> thumbnail.getDrawable() != null);
        return cell;
    }

    /**
     * Reads a day row's date label; call cell first when the rows may not be laid out yet.
     */
    private String day(int page, int group) {
        View row = ((RecyclerView) page(page).findViewById(R.id.rec_video_recyclerview)).getChildAt(group);
        return ((TextView) row.findViewById(R.id.demo_out_time_text)).getText().toString();
    }

    @Test
    public void picturesShowByDateNewestFirstAndOpenFullScreen() throws Exception {
        // Three pictures on two days: a.jpg on day 19000, and b.jpg and c.jpg on day 19001.
        picture("a.jpg", 19000);
        picture("b.jpg", 19001);
        picture("c.jpg", 19001);
        album();
        RecyclerView days = page(0).findViewById(R.id.rec_video_recyclerview);
        // There is one row per day, so three pictures give two rows.
        assertEquals(2, days.getAdapter().getItemCount());
        // Cell 1 of row 0 and cell 0 of row 1 both exist only if the newer day holds two pictures
        // and sits on top.
        cell(0, 0, 1);
        cell(0, 1, 0);
        assertEquals("2022-01-09", day(0, 0));
        assertEquals("2022-01-08", day(0, 1));

        cell(0, 0, 0).findViewById(R.id.demo_inner_img).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        TextView counter = popup.getContentView().findViewById(R.id.tvCountPage);
        // The counter starts at the tapped cell and counts only the tapped day's pictures, two,
        // not all three in the album.
        assertEquals("1 / 2", counter.getText().toString());
        final ViewPager viewer = popup.getContentView().findViewById(R.id.popwind_viewpager);
        // Moving the viewer updates the counter at once, and the second full-size image loads
        // after that.
        viewer.setCurrentItem(1);
        assertEquals("2 / 2", counter.getText().toString());
        TestSupport.await(() -> ((ImageView) viewer.getChildAt(1)).getDrawable() != null);
    }

    @Test
    public void editModeDeletesTheSelectedAfterTheConfirm() throws Exception {
        // b.jpg is on the newer day, so it is cell 0 of row 0, the picture chosen for deletion
        // below.
        Pcture kept = picture("a.jpg", 19000);
        Pcture gone = picture("b.jpg", 19001);
        View album = album();
        // the empty video page has nothing to choose
        ViewPager pages = album.findViewById(R.id.local_pager);
        pages.setCurrentItem(1);
        // On the empty video page, the right view answers with the no_video toast.
        album.findViewById(R.id.medie_rightView).performClick();
        assertEquals(app.getString(R.string.no_video), TestSupport.latestToast());
        pages.setCurrentItem(0);
        // On the picture page the right view enters edit mode, and the left view with nothing
        // chosen answers no_choose.
        album.findViewById(R.id.medie_rightView).performClick();
        album.findViewById(R.id.medie_leftView).performClick();
        assertEquals(app.getString(R.string.no_choose), TestSupport.latestToast());

        cell(0, 0, 0).findViewById(R.id.checkbox_choose).performClick();
        album.findViewById(R.id.medie_leftView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Declining the confirm keeps both rows.
        ShadowDialog.getLatestDialog().findViewById(R.id.no).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, DBHelper.getInstance(app).findAll(Pcture.class).size());

        // Edit mode is entered again before the same cell is chosen and the confirm is accepted.
        album.findViewById(R.id.medie_rightView).performClick();
        cell(0, 0, 0).findViewById(R.id.checkbox_choose).performClick();
        album.findViewById(R.id.medie_leftView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting removes the chosen picture's database row and its JPEG, and nothing else.
        assertEquals(1, DBHelper.getInstance(app).findAll(Pcture.class).size());
        assertFalse(new File(gone.FilePath).exists());
        assertTrue(new File(kept.FilePath).exists());
    }

    @Test
    public void videoPlaysInTheLocalPlayer() throws Exception {
        VideoModel video = new VideoModel();
        // The recording has no extension, while its thumbnail is a JPEG in the video-picture
        // directory; the album cell shows that thumbnail.
        video.VideoPath = AppUtils.getMediaDir(AppUtils.MediaType.VS98_MEDIA_VIDEO) + "door_1";
        video.FilePath = AppUtils.getMediaDir(AppUtils.MediaType.VS98_MEDIA_VIDEO_PIC) + "door_1.jpg";
        jpeg(video.FilePath);
        AVPlaySDK recorder = AVPlaySDK.getInstance();
        long h = recorder.PlayerCreate();
        recorder.PlayerStartRecord(h, video.VideoPath);
        // 31 frames with pts 0, 100 and so on up to 3000 ms make a file three seconds long; the
        // first frame is fed with type 2 and the rest with 3.
        for (int i = 0; i <= 30; i++) {
            recorder.PlayerInputData(h, new byte[10], 10, i * 100L, i == 0 ? 2 : 3);
        }
        recorder.PlayerStopRecord(h);
        recorder.PlayerDestroyJ(h);
        video.date = 19001;
        video.type = -1;
        // Saved on day 19001, so the video page has one day row with one cell.
        DBHelper.getInstance(app).save(video);

        View album = album();
        ((ViewPager) album.findViewById(R.id.local_pager)).setCurrentItem(1);
        // Tapping the only cell on the video page starts LocalPlayBackActivity, and the test
        // captures the intent it sends.
        cell(1, 0, 0).findViewById(R.id.demo_inner_img).performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(LocalPlayBackActivity.class.getName(), play.getComponent().getClassName());

        // The player is built from the captured intent, so it receives whatever extras the album
        // put into it.
        ActivityController<LocalPlayBackActivity> controller = Robolectric.buildActivity(LocalPlayBackActivity.class, play).setup();
        LocalPlayBackActivity screen = controller.get();
        View button = screen.findViewById(R.id.btn_playback);
        // Selected means playing: playback starts on setup and each click toggles it.
        assertTrue(button.isSelected());
        // 600 ms of looper time lets the player show the duration, 3000 ms shown as 00:00:03.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("00:00:03", ((TextView) screen.findViewById(R.id.total_time_text)).getText().toString());
        button.performClick();
        assertFalse(button.isSelected());
        button.performClick();
        assertTrue(button.isSelected());
        // the player stand-in plays the 3 s file in real time: the button shows Play again at its end
        TestSupport.await(() -> {
            // Each poll advances the looper by 500 ms, so the time and seek-bar updates keep
            // running while playback reaches the end.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return !button.isSelected();
        });
        assertEquals("00:00:03", ((TextView) screen.findViewById(R.id.cur_time_text)).getText().toString());
        SeekBar seek = screen.findViewById(R.id.seekBar_play);
        // At the end the seek bar is full at 100 and the current time equals the total time.
        assertEquals(100, seek.getProgress());
        assertFalse(button.isSelected());

        // Play after the end plays the file again from its start.
        button.performClick();
        assertTrue(button.isSelected());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(seek.getProgress() < 100);
    }

    @Test
    public void snapshotFilesUnderThePhonesDayEastOfUtc() throws Exception {
        // A zone east of UTC whose clock stands just past midnight of the day after the UTC date
        int minutes = Math.min(24 * 60 - 1, 24 * 60 + 30 - (int) (System.currentTimeMillis() / 60000 % (24 * 60)));
        // Holds the current default zone so the finally block can restore it and later tests see
        // it unchanged.
        TimeZone utc = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT+%02d:%02d", minutes / 60, minutes % 60)));
        try {
            final StandInCamera camera = TestSupport.camera(TestSupport.UID, "admin", "pw", 3);
            // Queues five frames on the camera so the live view has a picture to capture.
            for (int i = 0; i < 5; i++) {
                camera.liveFrame(false, CppStruct.toBuffer(TestSupport.frame(78, 1)), new byte[2000]);
            }
            final NetDevManager.NetDevice device = NetDevManager.getInstance().addDevice(TestSupport.item("door", TestSupport.UID, "admin", "pw"));
            TestSupport.await(() -> device.isReady());
            ActivityController<MainYuvShowUI> controller = Robolectric.buildActivity(MainYuvShowUI.class,
                    new Intent(app, MainYuvShowUI.class).putExtra("devID", TestSupport.UID)).setup();
            final MainYuvShowUI live = controller.get();
            // Capture is pressed only once the video surface is visible.
            TestSupport.await(() -> live.glVideoView.getVisibility() == View.VISIBLE);
            com.vs98.tsapp.MainYuvShowUITest.capture(live).performClick();
            TestSupport.await(() -> DBHelper.getInstance(app).findAll(Pcture.class) != null
                    && !DBHelper.getInstance(app).findAll(Pcture.class).isEmpty());
            // The snapshot's time is taken from the saved row, and the album must file it under
            // that instant's date in the shifted zone.
            long taken = DBHelper.getInstance(app).findAll(Pcture.class).get(0).time;
            // The live screen is torn down before the album opens.
            controller.pause().stop().destroy();

            album();
            cell(0, 0, 0);
            // SimpleDateFormat uses the shifted default zone, so the label must show the phone's
            // local day of the capture.
            assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(taken)), day(0, 0));
        } finally {
            TimeZone.setDefault(utc);
        }
    }
}
