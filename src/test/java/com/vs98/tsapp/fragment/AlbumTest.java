package com.vs98.tsapp.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vs98.PlaySDK.AVPlaySDK;
import com.vs98.tsapp.LocalPlayBackActivity;
import com.vs98.tsapp.R;
import com.vs98.tsapp.TestSupport;
import com.vs98.tsapp.db.DBHelper;
import com.vs98.tsapp.db.Pcture;
import com.vs98.tsapp.db.VideoModel;
import com.vs98.tsapp.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AlbumTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainFragmentActivity main;

    @Before
    public void setUp() {
        TestSupport.resetDevices();
        TestSupport.mediaDirs();
        shadowOf(app).grantPermissions(MainFragmentActivity.PERMISSIONS);
    }

    private Pcture picture(String name, int date) throws Exception {
        Pcture p = new Pcture();
        p.FilePath = AppUtils.getMediaDir(AppUtils.MediaType.VS98_MEDIA_PICTURE) + name;
        new FileOutputStream(p.FilePath).close();
        p.date = date;
        p.time = date * 86400000L;
        p.type = -1;
        DBHelper.getInstance(app).save(p);
        return p;
    }

    private View album() {
        main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        FragmentTabHost tabs = (FragmentTabHost) ((ViewGroup) main.findViewById(R.id.main_pager).getParent()).getChildAt(1);
        tabs.setCurrentTab(1);
        shadowOf(Looper.getMainLooper()).idle();
        return main.fragment3.getView();
    }

    private static View laidOut(RecyclerView list, int i) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.getChildAt(i);
    }

    /** The page that the album's pager shows. */
    private View page(int i) {
        return main.fragment3.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.local_pager + ":" + i).getView();
    }

    private View cell(View album, int group, int i) {
        View row = laidOut((RecyclerView) page(0).findViewById(R.id.rec_video_recyclerview), group);
        return laidOut((RecyclerView) row.findViewById(R.id.demo_out_recyclerview), i);
    }

    @Test
    public void picturesShowByDateNewestFirstAndOpenFullScreen() throws Exception {
        picture("a.jpg", 19000);
        picture("b.jpg", 19001);
        picture("c.jpg", 19001);
        View album = album();
        RecyclerView days = page(0).findViewById(R.id.rec_video_recyclerview);
        assertEquals(2, days.getAdapter().getItemCount());
        View newest = laidOut(days, 0);
        assertEquals(2, ((RecyclerView) newest.findViewById(R.id.demo_out_recyclerview)).getAdapter().getItemCount());

        cell(album, 0, 0).findViewById(R.id.demo_inner_img).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        TextView counter = popup.getContentView().findViewById(R.id.tvCountPage);
        assertEquals("1 / 2", counter.getText().toString());
        ((ViewPager) popup.getContentView().findViewById(R.id.popwind_viewpager)).setCurrentItem(1);
        assertEquals("2 / 2", counter.getText().toString());
    }

    @Test
    public void editModeDeletesTheSelectedAfterTheConfirm() throws Exception {
        Pcture kept = picture("a.jpg", 19000);
        Pcture gone = picture("b.jpg", 19001);
        View album = album();
        album.findViewById(R.id.medie_rightView).performClick();
        album.findViewById(R.id.medie_leftView).performClick();
        assertEquals(app.getString(R.string.no_choose), TestSupport.latestToast());

        cell(album, 0, 0).findViewById(R.id.checkbox_choose).performClick();
        album.findViewById(R.id.medie_leftView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.no).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, DBHelper.getInstance(app).findAll(Pcture.class).size());

        album.findViewById(R.id.medie_rightView).performClick();
        cell(album, 0, 0).findViewById(R.id.checkbox_choose).performClick();
        album.findViewById(R.id.medie_leftView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, DBHelper.getInstance(app).findAll(Pcture.class).size());
        assertFalse(new File(gone.FilePath).exists());
        assertTrue(new File(kept.FilePath).exists());
    }

    @Test
    public void videoPlaysInTheLocalPlayer() throws Exception {
        VideoModel video = new VideoModel();
        video.VideoPath = AppUtils.getMediaDir(AppUtils.MediaType.VS98_MEDIA_VIDEO) + "door_1";
        video.FilePath = AppUtils.getMediaDir(AppUtils.MediaType.VS98_MEDIA_VIDEO_PIC) + "door_1.jpg";
        new FileOutputStream(video.FilePath).close();
        AVPlaySDK recorder = AVPlaySDK.getInstance();
        long h = recorder.PlayerCreate();
        recorder.PlayerStartRecord(h, video.VideoPath);
        for (int i = 0; i <= 30; i++) {
            recorder.PlayerInputData(h, new byte[10], 10, i * 100L, i == 0 ? 2 : 3);
        }
        recorder.PlayerStopRecord(h);
        recorder.PlayerDestroyJ(h);
        video.date = 19001;
        video.type = -1;
        DBHelper.getInstance(app).save(video);

        View album = album();
        ((ViewPager) album.findViewById(R.id.local_pager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView days = page(1).findViewById(R.id.rec_video_recyclerview);
        View row = laidOut(days, 0);
        laidOut((RecyclerView) row.findViewById(R.id.demo_out_recyclerview), 0).findViewById(R.id.demo_inner_img).performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(LocalPlayBackActivity.class.getName(), play.getComponent().getClassName());

        ActivityController<LocalPlayBackActivity> controller = Robolectric.buildActivity(LocalPlayBackActivity.class, play).setup();
        LocalPlayBackActivity screen = controller.get();
        View button = screen.findViewById(R.id.btn_playback);
        assertTrue(button.isSelected());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("00:00:03", ((TextView) screen.findViewById(R.id.total_time_text)).getText().toString());
        button.performClick();
        assertFalse(button.isSelected());
        button.performClick();
        assertTrue(button.isSelected());
        Thread.sleep(3500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("00:00:03", ((TextView) screen.findViewById(R.id.cur_time_text)).getText().toString());
        SeekBar seek = screen.findViewById(R.id.seekBar_play);
        assertEquals(100, seek.getProgress());
        assertFalse(button.isSelected());
    }
}
