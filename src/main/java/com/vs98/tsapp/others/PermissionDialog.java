/*
 * Shows a non-cancelable alert about a missing permission. Its positive button opens this app's
 * system settings page, and its negative button either shows a toast or finishes the activity. One
 * shared instance holds one dialog at a time: build replaces the builder and dialog, and show and
 * dismiss act on the most recently built one. Call build before show, because show does nothing
 * while no dialog exists.
 */
package com.vs98.tsapp.others;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.blankj.utilcode.util.ToastUtils;
import com.vs98.tsapp.R;

public class PermissionDialog {

    /**
     * getInstance returns this same object, so each build replaces the dialog that an earlier
     * caller built.
     */
    public static PermissionDialog INSTANCE = new PermissionDialog();

    private AlertDialog.Builder builder;
    private AlertDialog dialog;

    private PermissionDialog(){}

    public static PermissionDialog getInstance(){
        return INSTANCE;
    }

    /**
     * msg is the string resource used as the message. toast is a string resource id; a value of
     * zero or less makes the negative button finish the activity instead of showing a toast.
     */
    public PermissionDialog build(final Activity activity, int msg, final int toast){
        builder = new AlertDialog.Builder(activity);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.set_permision, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                // 将用户引导至该应用的设置界面
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The "package:" URI selects this app's own entry on the application details
                // screen.
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                activity.startActivity(intent);
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // For example, toast = 0 closes the activity, while any positive resource id only
                // shows the toast and leaves the activity open.
                if (toast > 0) {
                    ToastUtils.showShort(toast);
                }else {
                    activity.finish();
                }
            }
        });
        dialog = builder.create();
        // Once closed, the dialog and its builder are let go, with the activity they hold.
        final AlertDialog built = dialog;
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // The comparison stops a late dismissal of an older dialog from clearing a newer
                // dialog that build created afterwards.
                if (dialog == built) {
                    dialog = null;
                    builder = null;
                }
            }
        });
        return this;
    }

    public PermissionDialog show(){
        // Calling show again while the dialog is visible has no effect, and show before any build
        // is skipped by the null check.
        if (dialog != null && !dialog.isShowing()){
            dialog.show();
        }
        return this;
    }

    public void dismiss(){
        if (dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }
    }
}
