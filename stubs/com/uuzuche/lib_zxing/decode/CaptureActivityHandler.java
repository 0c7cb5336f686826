// Replacement for lib_zxing (not served by any registry), written from the app's calls.
package com.uuzuche.lib_zxing.decode;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.uuzuche.lib_zxing.R;
import com.uuzuche.lib_zxing.activity.CaptureFragment;
import com.uuzuche.lib_zxing.camera.CameraManager;

/**
 * Runs a scan on the UI thread: hands preview frames to the decode thread until one holds a code,
 * which goes to the fragment's callback.
 */
public final class CaptureActivityHandler extends Handler {
    private final CaptureFragment fragment;
    private final DecodeThread decodeThread;

    public CaptureActivityHandler(CaptureFragment fragment) {
        this.fragment = fragment;
        // The preview has no viewfinder to mark the points found on.
        decodeThread = new DecodeThread(fragment, null, null, new ResultPointCallback() {
            public void foundPossibleResultPoint(ResultPoint point) {
            }
        });
        decodeThread.start();
        // No camera preview is started here, unlike lib_zxing, which starts the camera's preview
        // at this point.
        CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == R.id.decode_succeeded) {
            Bitmap barcode = message.getData().getParcelable("barcode_bitmap");
            fragment.handleDecode((Result) message.obj, barcode);
        } else if (message.what == R.id.decode_failed) {
            CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
        }
    }

    public void quitSynchronously() {
        CameraManager.get().stopPreview();
        Message.obtain(decodeThread.getHandler(), R.id.quit).sendToTarget();
        try {
            decodeThread.join(500);
        } catch (InterruptedException e) {
            // gone
        }
        removeMessages(R.id.decode_succeeded);
        removeMessages(R.id.decode_failed);
    }
}
