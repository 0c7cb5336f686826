/*
 * Wraps one private SharedPreferences file that holds two kinds of data: boolean flags under keys
 * the caller chooses, and a picture path for each device. Writes use apply(), so they are saved to
 * disk asynchronously.
 */
package com.vs98.tsapp.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's preferences: settings flags and the picture shown for each device in the list.
 */
public class ImagePathUtils {
    private static final String PREFS = "tsapp";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static boolean getPreferenceBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void saveDevicePicture(Context context, String devID, String path) {
        prefs(context).edit().putString("pic_" + devID, path).apply();
    }

    /**
     * A device's path is stored under its ID prefixed with "pic_", so ID "A1" is read from
     * "pic_A1"; a device with no saved picture gets defValue.
     */
    public static String getImagePath(Context context, String devID, String defValue) {
        return prefs(context).getString("pic_" + devID, defValue);
    }
}
