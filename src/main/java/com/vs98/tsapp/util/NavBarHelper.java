package com.vs98.tsapp.util;

import android.app.Activity;
import android.graphics.Point;
import android.view.Display;

/**
 * Whether the screen has a navigation bar and whether it is shown now.
 */
public class NavBarHelper {

    public static boolean hasNavigationBar(Activity activity) {
        // Reads the framework's own boolean by name; an id of 0 means the platform does not define
        // it, which counts as no bar.
        int id = activity.getResources().getIdentifier("config_showNavigationBar", "bool", "android");
        return id > 0 && activity.getResources().getBoolean(id);
    }

    /** Shown when the window's usable height is less than the screen's real height. */
    public static boolean isNavigationBarShown(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        Point real = new Point();
        display.getSize(size);
        display.getRealSize(real);
        // Either side counts, because in landscape the bar can take width instead of height.
        return real.y > size.y || real.x > size.x;
    }
}
