// Replacement for lib_zxing (not served by any registry), written from the app's calls.
package com.uuzuche.lib_zxing.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.zxing.Result;
import com.uuzuche.lib_zxing.decode.CaptureActivityHandler;

/** The camera preview of a scan; a code found goes to the analyze callback. */
public class CaptureFragment extends Fragment {
    private CaptureActivityHandler handler;
    private CodeUtils.AnalyzeCallback analyzeCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A black view with no camera preview or viewfinder, unlike lib_zxing's fragment.
        FrameLayout preview = new FrameLayout(getContext());
        preview.setBackgroundColor(Color.BLACK);
        return preview;
    }

    @Override
    public void onResume() {
        super.onResume();
        handler = new CaptureActivityHandler(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (handler != null) {
            handler.quitSynchronously();
            handler = null;
        }
    }

    public Handler getHandler() {
        return handler;
    }

    public void setAnalyzeCallback(CodeUtils.AnalyzeCallback analyzeCallback) {
        this.analyzeCallback = analyzeCallback;
    }

    public void handleDecode(Result result, Bitmap barcode) {
        // Unlike lib_zxing, empty text is not reported as a failure here.
        if (analyzeCallback != null) {
            analyzeCallback.onAnalyzeSuccess(barcode, result.getText());
        }
    }
}
