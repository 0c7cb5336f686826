/*
 * Runs the app the way a user opens it: the start screen is built and its looper advanced 2 s, the
 * activity it then starts is built from that same intent, and once the saved camera is connected
 * the main screen's tab labels and device rows are printed and the whole window is drawn into a
 * 480 × 800 PNG. The camera is registered and its row saved before the start screen is built, so
 * the main screen finds and connects it.
 */
package com.vs98.tsapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.vs98.tsapp.fragment.MainFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as a user would, with Robolectric as its host (README: the start command): the
 * start screen, then the main screen, whose tabs and device rows are printed; a PNG of the screen
 * goes to target/start-screen.png. One stand-in camera is on the LAN and saved in the list.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.resetDevices();
        shadowOf(app).grantPermissions(MainFragmentActivity.PERMISSIONS);
        TestSupport.camera(TestSupport.UID, "admin", "admin123", 3);
        com.vs98.tsapp.db.DBHelper.getInstance(app).save(TestSupport.item("Front door", TestSupport.UID, "admin", "admin123"));

        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Advances the main looper clock 2 s so the start screen can start the next activity,
        // which getNextStartedActivity then takes; without this it would return null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(start).getNextStartedActivity();
        MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class, next).setup().get();
        TestSupport.await(() -> com.vs98.tsapp.manager.NetDevManager.getInstance().getDevice(TestSupport.UID).isReady());
        // A last idle lets UI updates queued by the connection reach the views read below.
        shadowOf(Looper.getMainLooper()).idle();

        StringBuilder out = new StringBuilder("Main screen:");
        // The TabHost is the second child of the pager's parent; its TabWidget holds one view per
        // tab, each with its label in tab_textview.
        TabWidget tabs = ((android.widget.TabHost) ((ViewGroup) main.findViewById(R.id.main_pager).getParent()).getChildAt(1)).getTabWidget();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            out.append(i == 0 ? " tabs " : " | ").append(((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.tab_textview)).getText());
        }
        ListView list = main.findViewById(R.id.listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with no view to reuse builds a fresh row per item, so rows can be read even
            // though the list was never laid out.
            View row = list.getAdapter().getView(i, null, list);
            out.append("\n  device: ").append(((TextView) row.findViewById(R.id.tv_max)).getText())
                    .append(" - ").append(((TextView) row.findViewById(R.id.tv_min)).getText());
        }
        System.out.println(out);

        View screen = main.getWindow().getDecorView();
        // Measuring and laying out the window at exactly 480 × 800 matches the bitmap, since draw
        // paints whatever the current layout is.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        Bitmap png = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(png));
        // The path is relative to the working directory; FileOutputStream throws if no target
        // folder exists there.
        try (FileOutputStream file = new FileOutputStream("target/start-screen.png")) {
            png.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        System.out.println("Screen: target/start-screen.png");
    }
}
