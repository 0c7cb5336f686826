/*
 * Checks a server for a newer app build, downloads it to external storage as app.apk and launches
 * its install. Worker threads only set fields and post numbered messages to a handler bound to the
 * main looper, which turns them into UpdateListener calls, so listener code runs on the main
 * thread. checkServerVersion has to run before downloadApk, because it fills downloadUrl and the
 * change logs; the version result is reported once per check, when the fetch thread finishes or
 * after a 5 second timeout, whichever comes first. installApk refuses a file whose package name or
 * signatures differ from the installed app.
 */
package com.vs98.tsapp.manager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONObject;

public class UpdateManager {
    private VersionInfo currentVersion = new VersionInfo();
    private VersionInfo serverVersion = new VersionInfo();
    private String downloadUrl = "";
    private String changeLogCn, changeLogEn;
    private UpdateListener listener = null;
    private Context context = null;
    /**
     * Written by the download thread and read by the handler when message 2 arrives.
     */
    private int downloadProgress = 0;
    private Boolean hasUpdate = false;
    private Boolean cancelled = false;
    /**
     * Reset by each checkServerVersion call; it makes message 1 reach onVersionChecked only once
     * per check.
     */
    private Boolean callbackSent = false;
    private Handler handler;
    private Runnable timeoutTask;


    class VersionInfo {
        public int versionCode;
        public String versionName;
    }

    /**
     * Returns the external storage root when it is mounted, otherwise an empty string.
     */
    private String getDownloadDir() {
        String strRet = "";
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            strRet = Environment.getExternalStorageDirectory().toString();
        return strRet;
    }

    /**
     * Any lang other than "zh" gets the English log; both logs are null until a check has parsed
     * them.
     */
    public String getChangeLog(String lang) {
        return lang.equals("zh") ? changeLogCn : changeLogEn;
    }

    public interface UpdateCallback {
        public void onReady();
    };

    public interface UpdateListener {
        public void onAttached(UpdateManager mgr, UpdateCallback callback);

        public void onVersionChecked(Boolean newVersionAvailable, CharSequence newVersionName);

        public void onProgress(int percent);

        public void onResult(Boolean success, CharSequence errMsg);

        public void onDownloadComplete();
    }


    public UpdateManager(Context context, UpdateCallback callback, UpdateListener listener) {
        this.context = context;
        this.listener = listener;
        this.cancelled = false;
        // onAttached is called before the version is read and before init creates the handler, so
        // the handler does not exist yet during that call.
        listener.onAttached(this, callback);

        try {
            PackageManager pm = this.context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(this.context.getPackageName(), 0);
            this.currentVersion.versionName = info.versionName;
            this.currentVersion.versionCode = info.versionCode;
            Log.i("lh", "" + info.versionCode);
        }
        catch (PackageManager.NameNotFoundException ex) {
            Log.e("update", ex.getMessage());
            // Without package info the installed version counts as code 1, so any server code
            // above 1 is offered as an update.
            this.currentVersion.versionName = "1.0.000000";
            this.currentVersion.versionCode = 1;
        }

        init();
    }

    public void init() {
        // The listener's dialogs are shown on the main thread, whichever thread builds the manager.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1: //获取版本信息
                        // Both the fetch thread and timeoutTask send message 1; removing the
                        // timeout and checking callbackSent make only the first arrival report.
                        // Example: a fetch done at 2 s reports and cancels the timeout; a fetch
                        // taking 7 s is reported by the timeout at 5 s with hasUpdate still false,
                        // and its later message is dropped.
                        handler.removeCallbacks(timeoutTask);
                        if (!callbackSent) {
                            callbackSent = true;
                            listener.onVersionChecked(hasUpdate, serverVersion.versionName);
                        }
                        break;
                    case 2: //下载进度更新
                        listener.onProgress(downloadProgress);
                        break;
                    case 3: //下载错误
                        // The error text travels in msg.obj, set by the download thread.
                        listener.onResult(false, msg.obj.toString());
                        break;
                    case 4: //下载完成
                        listener.onResult(true, "");
                        break;
                    case 5: //下载取消
                        // Cancellation is reported through onDownloadComplete, while a finished
                        // download goes through onResult(true).
                        listener.onDownloadComplete();

                        break;

                    default:
                        break;
                }
            }
        };

        // Fires message 1 if the fetch has not reported within the delay posted by
        // checkServerVersion.
        timeoutTask = new Runnable() {
            @Override
            public void run() {
                Log.e("UpdateManager", "5秒超时");
                handler.sendEmptyMessage(1);
            }
        };
    }

    public Context getContext() {
        return this.context;
    }

    public void checkServerVersion()    //获取服务器请求更新的APP的最高版本信息
    {
        // Resetting both flags first makes each check report afresh, even after an earlier check
        // has reported.
        hasUpdate = false;
        callbackSent = false;
        new Thread() {
            public void run() {
                Log.i("UpdateManager", ">>>>>>>getServerVerCode() ");
                try {
                    String respText = HttpHelper
                            .fetchText("http://service.example:8080/app/update", "UTF-8");
                    Log.i("UpdateManager", "version: " + respText);
                    JSONObject obj = new JSONObject(respText);
                    // Json数据解析
                    if (obj.length() > 0) {
                        try {
                            // A missing key or a non-numeric verCode resets every server field,
                            // with versionCode -1, so hasUpdate stays false.
                            serverVersion.versionCode = Integer.parseInt(obj.getString("verCode"));
                            serverVersion.versionName = obj.getString("verName");
                            downloadUrl = obj.getString("url");
                            changeLogCn = obj.getString("detail-cn");
                            changeLogEn = obj.getString("detail-en");
                            Log.i("UpdateManager", String.format("getServerVerCode(): verCode:[%d], verName:[%s], URL:[%s]", serverVersion.versionCode, serverVersion.versionName, downloadUrl));
                            // Only version codes are compared: server 12 against installed 11 sets
                            // hasUpdate, while names are never compared.
                            if (serverVersion.versionCode > currentVersion.versionCode) {
                                hasUpdate = true;
                                Log.i("lh", "" + serverVersion.versionCode + currentVersion.versionCode);
                            }
                        } catch (Exception e) {
                            serverVersion.versionCode = -1;
                            serverVersion.versionName = "";
                            downloadUrl = "";
                            changeLogCn = "";
                            changeLogEn = "";
                        }
                    }
                } catch (Exception e) {
                    // A network or JSON failure keeps the server fields from any earlier check and
                    // still reaches the message below.
                    Log.e("UpdateManager", e.toString());
                }

                // Sent whether or not the fetch succeeded, so the listener always hears the
                // outcome.
                handler.sendEmptyMessage(1);
            }
        }.start();

        // Posted after the thread starts; a fast fetch removes it through message 1 before it
        // fires.
        handler.postDelayed(timeoutTask, 5000);
    }

    /**
     * True only if the archive parses, carries signatures, has this app's package name, and its
     * signature array equals the installed app's element by element.
     */
    private boolean matchesInstalledApp(File apkFile) {
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !context.getPackageName().equals(archive.packageName))
            return false;
        try {
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(installed.signatures, archive.signatures);
        }
        catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void installApk() {
        if (!matchesInstalledApp(new File(getDownloadDir(), "app.apk"))) {
            Log.e("UpdateManager", "apk package or signature does not match the installed app");
            return;
        }
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        // NEW_TASK lets the install screen start from a context that is not an activity.
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) //如果 SDK 版本 >= 24，即：Build.VERSION.SDK_INT >= 24，使用FileProvider兼容安装 apk
        {
            File apkFile = new File(getDownloadDir(), "app.apk");
            // getUriForFile throws IllegalArgumentException if no provider registered under this
            // authority covers the file.
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apkFile);
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        else {
            uri = Uri.fromFile(new File(getDownloadDir(), "app.apk"));
        }
        installIntent.setDataAndType(uri,"application/vnd.android.package-archive");
        context.startActivity(installIntent);
    }

    /**
     * Streams downloadUrl into app.apk on a new thread in 512-byte reads, deleting any earlier
     * file first and posting progress after every read.
     */
    public void downloadApk() {
        cancelled = false;
        Thread thrd = new Thread() {
            public void run() {
                HttpURLConnection conn = null;
                InputStream is = null;
                FileOutputStream fos = null;
                try {
                    URL url = new URL(downloadUrl);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.connect();
                    int length = conn.getContentLength();
                    is = conn.getInputStream();
                    File file = new File(getDownloadDir(), "app.apk");
                    if (file.exists())
                        file.delete();

                    fos = new FileOutputStream(file);
                    int count = 0;
                    int numread;
                    byte buf[] = new byte[512];
                    do {
                        numread = is.read(buf);
                        count += numread;
                        // Progress is total bytes read over Content-Length: after 1024 of 4096
                        // bytes, (1024 / 4096) * 100 gives 25.
                        downloadProgress = (int) (((float) count / length) * 100);
                        handler.sendMessage(handler.obtainMessage(2));

                        // The end-of-stream test comes after the progress post, so the last read's
                        // progress is sent before message 4.
                        if (numread <= 0) {
                            handler.sendEmptyMessage(4); // 下载完成
                            break;
                        }
                        fos.write(buf, 0, numread);
                    } while (!cancelled);

                    if (cancelled)
                        handler.sendEmptyMessage(5);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    // Both failure kinds send message 3 with the exception text, which reaches
                    // onResult(false, ...).
                    handler.sendMessage(handler.obtainMessage(3, e.getMessage()));
                } catch (IOException e) {
                    e.printStackTrace();
                    handler.sendMessage(handler.obtainMessage(3, e.getMessage()));
                } finally {
                    try {
                        if (fos != null)
                            fos.close();
                        if (is != null)
                            is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (conn != null)
                        conn.disconnect();
                }
            }
        };
        thrd.start();
    }

    /**
     * Stops a running download at its next loop check; downloadApk clears the flag when it is
     * called again.
     */
    public void cancelDownload() {
        cancelled = true;
    }
}
