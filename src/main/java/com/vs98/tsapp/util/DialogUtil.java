/*
 * Static helpers with no state. Two of them build and show alert dialogs from resource ids, and
 * one returns a configured progress dialog that the caller shows and dismisses.
 */
package com.vs98.tsapp.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;

/**
 * The app's alert and progress dialogs.
 */
public class DialogUtil {

    public static void showDialog(Context context, int titleRes, int messageRes, int positiveRes,
                                  DialogInterface.OnClickListener positive, int negativeRes,
                                  DialogInterface.OnClickListener negative, DialogInterface.OnCancelListener cancel) {
        // A null button or cancel listener is allowed; that button then only closes the dialog,
        // and cancelling does nothing extra.
        new AlertDialog.Builder(context).setTitle(titleRes).setMessage(messageRes)
                .setPositiveButton(positiveRes, positive).setNegativeButton(negativeRes, negative)
                .setOnCancelListener(cancel).show();
    }

    /** The message is prefix + version + suffix + change log. */
    public static void showDialog(Context context, int titleRes, int prefixRes, String version, int suffixRes,
                                  String changeLog, int positiveRes, DialogInterface.OnClickListener positive,
                                  int negativeRes, DialogInterface.OnClickListener negative) {
        // The parts are joined with no separator, so the resources must carry their own spaces or
        // line breaks. A null version or change log shows as the text "null".
        String message = context.getString(prefixRes) + version + context.getString(suffixRes) + changeLog;
        new AlertDialog.Builder(context).setTitle(titleRes).setMessage(message)
                .setPositiveButton(positiveRes, positive).setNegativeButton(negativeRes, negative).show();
    }

    /** A progress dialog, not yet shown; a title or icon given as 0 or null is left out. */
    public static ProgressDialog getFormedDialog(Context context, int style, int titleRes, int iconRes, String message,
                                                 String title, Drawable icon, DialogInterface.OnCancelListener cancel,
                                                 DialogInterface.OnClickListener button, int buttonRes) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setProgressStyle(style);
        // A title string takes precedence over titleRes, and an icon Drawable over iconRes.
        if (title != null) {
            dialog.setTitle(title);
        } else if (titleRes != 0) {
            dialog.setTitle(titleRes);
        }
        if (icon != null) {
            dialog.setIcon(icon);
        } else if (iconRes != 0) {
            dialog.setIcon(iconRes);
        }
        dialog.setMessage(message);
        dialog.setOnCancelListener(cancel);
        // The negative button is always added, so buttonRes must be a valid string id.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(buttonRes), button);
        return dialog;
    }
}
