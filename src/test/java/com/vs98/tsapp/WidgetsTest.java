/*
 * Checks custom widgets hosted in a bare Activity, with native graphics so drawn pixels can be
 * compared. Time moves only when idle advances the main looper, so animations, settling scrolls
 * and timed dialog closes run inside each test at chosen points. Switch colour and padding, swipe
 * rows in a recycler list, the pull-right row's layout, the progress dialog's timing, the title's
 * text sizes and back action, the PTZ buttons' commands and pinch zoom are each checked through
 * what a user would see or what a listener receives.
 */
package com.vs98.tsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vs98.PlaySDK.GL2JNIViewGesture;
import com.vs98.tsapp.others.PTZview;
import com.vs98.tsapp.others.ProgressDialog2;
import com.vs98.tsapp.others.SwipeMenuLayout;
import com.vs98.tsapp.others.SwipeRecycleView;
import com.vs98.tsapp.others.TsappTitle;
import com.vs98.tsapp.widget.PtzGestureController;
import com.vs98.tsapp.widget.PullRightLayout;
import com.vs98.tsapp.widget.SwitchButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Runs main-looper tasks due within ms of simulated time; idle(0) runs only what is already
     * due, such as the first layout.
     */
    private void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void switchButtonCheckEndsOnTheThemeColour() {
        SwitchButton button = new SwitchButton(activity, null);
        activity.setContentView(button, new ViewGroup.LayoutParams(120, 60));
        idle(0);
        button.setChecked(true);
        // 300 ms of looper time lets the switch's move to checked finish before its pixels are
        // read.
        idle(300);
        assertTrue(button.isEnabled());
        Bitmap track = Bitmap.createBitmap(120, 60, Bitmap.Config.ARGB_8888);
        button.draw(new Canvas(track));
        // (30, 30) lies inside the 120 × 60 switch, where the checked state must show app_main_bg.
        assertEquals(ContextCompat.getColor(activity, R.color.app_main_bg), track.getPixel(30, 30));
    }

    private void touch(ViewGroup view, int action, int x, int y) {
        // Events go through the list, so its touch interception decides which row receives them.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void touchOnAnotherRowClosesTheOpenRow() {
        final SwipeRecycleView list = new SwipeRecycleView(activity, null);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                // Each row is 100 px high with a full-width text and a 120 px button, so y 50 hits
                // row 0 and y 150 row 1.
                SwipeMenuLayout row = new SwipeMenuLayout(activity, null);
                row.addView(new TextView(activity), ViewGroup.LayoutParams.MATCH_PARENT, 100);
                row.addView(new Button(activity), 120, 100);
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
                return new RecyclerView.ViewHolder(row) {
                };
            }

            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            public int getItemCount() {
                return 3;
            }
        });
        activity.setContentView(list);
        idle(0);
        SwipeMenuLayout first = (SwipeMenuLayout) list.getChildAt(0);

        touch(list, MotionEvent.ACTION_DOWN, 300, 50);
        // Five moves of 40 px carry the finger from 300 to 100, 200 px left, more than the 120 px
        // button, so the row must come to rest fully open at scrollX 120.
        for (int x = 260; x >= 100; x -= 40) {
            touch(list, MotionEvent.ACTION_MOVE, x, 50);
        }
        touch(list, MotionEvent.ACTION_UP, 100, 50);
        // 400 ms lets the settling scroll finish before the row is checked.
        idle(400);
        assertTrue(first.isOpen());
        assertEquals(120, first.getScrollX());

        // A down on row 1 alone must close row 0 back to scrollX 0 and make it inactive.
        touch(list, MotionEvent.ACTION_DOWN, 100, 150);
        idle(400);
        assertFalse(first.isActive());
        assertEquals(0, first.getScrollX());
    }

    @Test
    public void paddedSwitchDrawsLikeAnUnpaddedOneAndARowLaysOutInItsOwnSpace() {
        SwitchButton plain = new SwitchButton(activity, null);
        SwitchButton padded = new SwitchButton(activity, null);
        padded.setPadding(5, 5, 5, 5);
        plain.measure(View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        // The padded switch gets AT_MOST specs and 5 px padding but the same 120 × 60 bounds;
        // sameAs needs identical pixels, so the padding must not move or shrink what is drawn.
        padded.measure(View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.AT_MOST));
        Bitmap one = Bitmap.createBitmap(120, 60, Bitmap.Config.ARGB_8888);
        Bitmap other = Bitmap.createBitmap(120, 60, Bitmap.Config.ARGB_8888);
        plain.layout(0, 0, 120, 60);
        padded.layout(0, 0, 120, 60);
        plain.draw(new Canvas(one));
        padded.draw(new Canvas(other));
        assertTrue(one.sameAs(other));

        FrameLayout list = new FrameLayout(activity);
        // The container's 20 px left padding puts the row at 20, while the row's second child must
        // span 0 to 300 in the row's own coordinates.
        list.setPadding(20, 0, 0, 0);
        PullRightLayout row = new PullRightLayout(activity, null);
        row.addView(new FrameLayout(activity));
        row.addView(new FrameLayout(activity));
        list.addView(row, new FrameLayout.LayoutParams(300, 100));
        activity.setContentView(list, new ViewGroup.LayoutParams(400, 200));
        idle(0);
        assertEquals(20, row.getLeft());
        assertEquals(0, row.getChildAt(1).getLeft());
        assertEquals(300, row.getChildAt(1).getRight());

        ProgressDialog2 dialog = new ProgressDialog2(activity);
        dialog.showShortMessage(R.string.scanning);
        idle(1000);
        // A longer message replaces the short one 1 s in; 1.5 s later the dialog must still be
        // showing, whatever timer the first call set.
        dialog.showMessage(R.string.scanning, 4000);
        idle(1500);
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void controlsSizeTheirTextsAndEndTheirCommands() {
        TsappTitle title = new TsappTitle(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.middleTextSize, "20sp").addAttribute(R.attr.leftTextSize, "16sp").build());
        // xhdpi has density 2, so 20sp becomes 40 px and 16sp 32 px at the default font scale; the
        // 0.5 tolerance absorbs rounding.
        assertEquals(40f, ((TextView) title.findViewById(R.id.middleText)).getTextSize(), 0.5f);
        assertEquals(32f, ((TextView) title.findViewById(R.id.leftView)).getTextSize(), 0.5f);
        title.findViewById(R.id.leftView).performClick();
        assertTrue(activity.isFinishing());

        final List<Integer> sent = java.util.Collections.synchronizedList(new ArrayList<Integer>());
        PTZview ptz = new PTZview(activity);
        ptz.setControlListener((cmd, speed, preset) -> sent.add(cmd));
        View zoomIn = ptz.findViewById(R.id.zoom_add);
        zoomIn.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        zoomIn.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_CANCEL, 5, 5, 0));
        // Pressing zoom_add must send 0x0e and the cancel must send 0, so a cancelled press is
        // ended like a release.
        assertTrue(sent.contains(0x0e) && sent.contains(0));

        // The gesture controller must not consume a lone down, so it passes on to other handlers.
        assertFalse(new PtzGestureController().onTouch(zoomIn, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0)));
    }

    /** A two-finger event, the fingers span apart on one line. */
    private static MotionEvent pinch(int action, int span) {
        // Pointer ids 0 and 1 sit at y 0 and x 10 and 10 + span, so the distance between them is
        // exactly span; the trailing arguments give no meta or button state, precisions of 1,
        // device 0, no edge flags, source 0 and no flags.
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        ids[1].id = 1;
        at[0].x = 10;
        at[1].x = 10 + span;
        return MotionEvent.obtain(0, 0, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void pinchZoomFollowsTheSpanBetweenTheFingers() {
        GL2JNIViewGesture gl = new GL2JNIViewGesture(activity);
        gl.renderer.setMode(1);
        float start = gl.renderer.zoom;
        gl.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 0, 0));
        // The second finger lands 100 px from the first; the moves widen the gap to 120, 140 and
        // 160, 60 px in all.
        gl.onTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100));
        for (int span = 120; span <= 160; span += 20) {
            gl.onTouchEvent(pinch(MotionEvent.ACTION_MOVE, span));
        }
        android.util.DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        double diagonal = Math.sqrt(dm.widthPixels * dm.widthPixels + dm.heightPixels * dm.heightPixels);
        // Zoom must grow by the 60 px of added span times the room left between zoomLimit and
        // zoomTarget, divided by the screen diagonal and by 4; a 480 × 800 display, for instance,
        // has a diagonal of about 933 px.
        assertEquals(start + 60 * (gl.renderer.zoomLimit - gl.renderer.zoomTarget) / diagonal / 4, gl.renderer.zoom, 0.001);
    }
}
