/*
 * Hosts the library's scanning fragment as the activity's whole content and, on the first
 * successful decode, hands the text back to the caller through setResult and closes the screen.
 */
package com.vs98.tsapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.uuzuche.lib_zxing.activity.CaptureFragment;
import com.uuzuche.lib_zxing.activity.CodeUtils;

/**
 * Scans a QR code with the camera and returns its text in "result_string".
 */
public class CaptureActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CaptureFragment captureFragment = new CaptureFragment();
        // Only success is handled here, so leaving the screen without a decode returns the
        // activity's default canceled result with no data.
        captureFragment.setAnalyzeCallback(new CodeUtils.AnalyzeCallback() {
            @Override
            public void onAnalyzeSuccess(Bitmap barcode, String result) {
                Intent data = new Intent();
                data.putExtra(CodeUtils.RESULT_TYPE, CodeUtils.RESULT_SUCCESS);
                data.putExtra(CodeUtils.RESULT_STRING, result);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, captureFragment).commit();
    }
}
