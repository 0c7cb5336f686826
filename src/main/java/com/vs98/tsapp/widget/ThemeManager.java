package com.vs98.tsapp.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.vs98.tsapp.R;

/**
 * The app's theme colour, for the widgets that draw their own states.
 */
public class ThemeManager {
    private final Context context;

    private ThemeManager(Context context) {
        this.context = context;
    }

    /**
     * Each call builds a new instance that holds the given context.
     */
    public static ThemeManager getInstance(Context context) {
        return new ThemeManager(context);
    }

    public int getThemeColor() {
        // The colour is read on every call, not cached.
        return ContextCompat.getColor(context, R.color.app_main_bg);
    }
}
