/*
 * Splash screen: shows its layout for 2000 ms, then opens MainFragmentActivity and finishes itself
 * so Back does not return here.
 */
package com.vs98.tsapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.vs98.tsapp.fragment.MainFragmentActivity;

public class StartActivity extends Activity {


    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        handler = new Handler(getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(StartActivity.this,MainFragmentActivity.class));
                StartActivity.this.finish();
            }
        },2000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending runnable so leaving before the 2000 ms pass does not open the main
        // screen.
        handler.removeCallbacksAndMessages(null);
    }
}
