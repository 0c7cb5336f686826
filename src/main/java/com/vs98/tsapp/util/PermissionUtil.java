/*
 * Checks whether a context holds every permission in a list, and whether the result array of a
 * permission request reports them all granted. Each loop stops at the first entry that is not
 * granted.
 */
package com.vs98.tsapp.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permissions: checks, requests and request results.
 */
public class PermissionUtil {

    /**
     * An empty permissions array returns true, because the loop never runs.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean checkPermissions(Activity activity, String[] permissions) {
        return hasPermissions(activity, permissions);
    }

    /** A request's result with at least one grant, all granted. */
    public static boolean isGranted(int[] grantResults) {
        // An empty result array counts as not granted here, while allGranted returns true for it.
        return grantResults.length > 0 && allGranted(grantResults);
    }

    public static boolean allGranted(int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
