/*
 * Turns UpdateManager's events into the update dialogs and tells the caller's UpdateCallback
 * through notifyReady when the flow is over. onAttached must come first, since the other events
 * use the manager it supplies. When a newer version is found, a dialog shows the version text and
 * a numbered change log. Accepting it opens a 0 to 100 progress dialog and starts the download,
 * whose progress and result arrive through onProgress and onResult. Success installs the package;
 * failure offers to download again or to move on.
 */
package com.vs98.tsapp.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;

import com.blankj.utilcode.util.ToastUtils;
import com.vs98.tsapp.R;
import com.vs98.tsapp.fragment.MainFragmentActivity;
import com.vs98.tsapp.manager.UpdateManager;

import org.json.JSONArray;
import org.json.JSONException;

final class UpdateDialogCallback implements UpdateManager.UpdateListener {
    /**
     * Must be an Activity when an update is found, since onVersionChecked casts it to post its
     * dialog to the UI thread.
     */
    final Context context;
    UpdateManager updateManager;
    UpdateManager.UpdateCallback callback;
    ProgressDialog progressDialog;

    /**
     * Both end the flow without updating: the button and the dialog cancel only call notifyReady.
     */
    DialogInterface.OnClickListener retryListener;
    DialogInterface.OnCancelListener cancelListener;

    UpdateDialogCallback(Context context) {
        this.context = context;
        progressDialog = null;
        updateManager = null;
        callback = null;

        retryListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                notifyReady();
            }
        };

        cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                notifyReady();
            }
        };
    }

    /**
     * Does nothing when no UpdateCallback was attached.
     */
    private void notifyReady() {
        if (callback != null) {
            callback.onReady();
        }
    }

    public String buildChangeLog(Context context) {
        // The language code of the current locale, such as en, picks which change log the manager
        // returns.
        String language = context.getResources().getConfiguration().locale.getLanguage();

        String changeLog = "";
        try {
            JSONArray changeLogArray = new JSONArray(updateManager.getChangeLog(language));
            // i counts only non-null entries, so ["a", null, "b"] gives "1.a\n2.b\n"; on a JSON
            // error the text built so far is returned.
            for (int i = 1, j = 0; j < changeLogArray.length(); j++) {
                if (!changeLogArray.isNull(j)) {
                    changeLog += String.format("%d.%s\n", i, changeLogArray.getString(j));
                    i++;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return changeLog;
    }

    @Override
    public void onDownloadComplete() {
        notifyReady();
    }

    @Override
    public void onProgress(int progress) {
        // Progress reaches the dialog only while it is showing; after a cancel the values are
        // dropped.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setProgress(progress);
        }
    }

    @Override
    public void onAttached(UpdateManager manager, UpdateManager.UpdateCallback callback) {
        updateManager = manager;
        this.callback = callback;
    }

    @Override
    public void onResult(Boolean result, CharSequence resultMsg) {
        // The progress dialog is closed before either the installer or the failure dialog appears.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (result) {
            updateManager.installApk();
        } else {
            // The first button downloads again; the second button and a cancel end the flow
            // through notifyReady.
            DialogUtil.showDialog(updateManager.getContext(), R.string.dialog_error_title,
                R.string.dialog_downfailed_msg,
                R.string.dialog_downfailed_btndown,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateManager.downloadApk();
                    }
                },
                R.string.dialog_downfailed_btnnext, retryListener, cancelListener);
        }
    }

    @Override
    public void onVersionChecked(final Boolean result, final CharSequence resultMsg) {
        final Resources resources = updateManager.getContext().getResources();
        if (result) {
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    DialogUtil.showDialog(updateManager.getContext(), R.string.dialog_exists_update_title,
                        R.string.dialog_exists_update_message_prefix,
                        resultMsg.toString(),
                        R.string.dialog_exists_update_message_suffix,
                        buildChangeLog(updateManager.getContext()),
                        R.string.dialog_exists_update_btnupdate,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancelling the progress dialog or pressing its button stops the
                                // download through the manager.
                                progressDialog = DialogUtil.getFormedDialog(
                                    context,
                                    ProgressDialog.STYLE_HORIZONTAL,
                                    0,
                                    0, resources.getString(R.string.dialog_updating),
                                    null,
                                    null,
                                    new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            updateManager.cancelDownload();
                                        }
                                    },
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                            DialogInterface dialog, int which) {
                                            updateManager.cancelDownload();
                                        }
                                    }, R.string.whatsnew_cancel);
                                // Progress values are shown on a 0 to 100 scale.
                                progressDialog.setMax(100);
                                progressDialog.setProgress(0);
                                progressDialog.show();

                                updateManager.downloadApk();
                            }
                        }, R.string.dialog_exists_update_btncancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                notifyReady();
                            }
                        });
                }
            });
        } else {
            // With no UpdateCallback the result is at most a toast; with one, the caller is simply
            // told the flow is over.
            if (callback == null) {
                if(context instanceof MainFragmentActivity){//只在主界面时提醒
                    ToastUtils.showShort(R.string.dialog_no_update_msg);
                }
            } else {
                notifyReady();
            }
        }
    }
}
