/*
 * Keeps the screen fully awake while the activity is in the foreground by holding a FULL_WAKE_LOCK
 * from onResume to onPause; onPause also cancels any pending toast.
 */
package com.vs98.tsapp;

import android.app.Activity;
import android.content.Context;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import com.blankj.utilcode.util.ToastUtils;

public class BaseDataUI extends Activity {
    private WakeLock wakeLock;
    @Override
    protected void onPause() {
        super.onPause();
        ToastUtils.cancel();
        // Release happens only while the lock is held, which pairs each release with the acquire
        // made in onResume.
        if(null != wakeLock && wakeLock.isHeld()){
            wakeLock.release();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The lock is created once, acquired on each resume when not held and released in onPause.
        if(null == wakeLock){
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");
        }
        if(null != wakeLock && !wakeLock.isHeld()){
            wakeLock.acquire();
        }
    }
}
