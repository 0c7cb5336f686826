// Replacement for lib_zxing (not served by any registry), written from the app's calls.
// The phone's camera is a stand-in: its preview frames come only from offerPreviewFrame.
package com.uuzuche.lib_zxing.camera;

import android.os.Handler;
import android.os.Message;

public final class CameraManager {
    private static final CameraManager instance = new CameraManager();
    private byte[] frame;
    private int width;
    private int height;
    private Handler previewHandler;
    private int previewMessage;

    public static CameraManager get() {
        return instance;
    }

    /** A preview frame (NV21, portrait camera mounted sideways as on a phone) from the camera. */
    public synchronized void offerPreviewFrame(byte[] yuv, int width, int height) {
        frame = yuv;
        this.width = width;
        this.height = height;
        deliver();
    }

    /** The next preview frame goes to the handler as message (obj frame, arg1 width, arg2 height). */
    public synchronized void requestPreviewFrame(Handler handler, int message) {
        previewHandler = handler;
        previewMessage = message;
        deliver();
    }

    public synchronized void stopPreview() {
        previewHandler = null;
    }

    private void deliver() {
        if (frame != null && previewHandler != null) {
            Message.obtain(previewHandler, previewMessage, width, height, frame).sendToTarget();
            frame = null;
            previewHandler = null;
        }
    }

    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        // The whole frame is used here, while lib_zxing's CameraManager crops it to the framing
        // rectangle.
        return new PlanarYUVLuminanceSource(data, width, height);
    }
}
