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
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.vs98.tsapp.others.SwipeMenuLayout;
import com.vs98.tsapp.others.SwipeRecycleView;
import com.vs98.tsapp.widget.SwitchButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void switchButtonCheckEndsOnTheThemeColour() {
        SwitchButton button = new SwitchButton(activity, null);
        activity.setContentView(button, new ViewGroup.LayoutParams(120, 60));
        idle(0);
        button.setChecked(true);
        idle(300);
        assertTrue(button.isEnabled());
        Bitmap track = Bitmap.createBitmap(120, 60, Bitmap.Config.ARGB_8888);
        button.draw(new Canvas(track));
        assertEquals(ContextCompat.getColor(activity, R.color.app_main_bg), track.getPixel(30, 30));
    }

    private void touch(ViewGroup view, int action, int x, int y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void touchOnAnotherRowClosesTheOpenRow() {
        final SwipeRecycleView list = new SwipeRecycleView(activity, null);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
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
        for (int x = 260; x >= 100; x -= 40) {
            touch(list, MotionEvent.ACTION_MOVE, x, 50);
        }
        touch(list, MotionEvent.ACTION_UP, 100, 50);
        idle(400);
        assertTrue(first.isOpen());
        assertEquals(120, first.getScrollX());

        touch(list, MotionEvent.ACTION_DOWN, 100, 150);
        idle(400);
        assertFalse(first.isActive());
        assertEquals(0, first.getScrollX());
    }
}
