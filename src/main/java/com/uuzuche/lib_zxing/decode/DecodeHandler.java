package com.uuzuche.lib_zxing.decode;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.uuzuche.lib_zxing.R;
import com.uuzuche.lib_zxing.activity.CaptureFragment;
import com.uuzuche.lib_zxing.camera.CameraManager;
import com.uuzuche.lib_zxing.camera.PlanarYUVLuminanceSource;

import java.util.Hashtable;

/**
 * Runs on the decode thread's looper. It decodes preview frames and reports each outcome to the
 * fragment's handler.
 */
final class DecodeHandler extends Handler {

  private static final String TAG = DecodeHandler.class.getSimpleName();

  private final CaptureFragment fragment;
  private final MultiFormatReader reader;

  DecodeHandler(CaptureFragment fragment, Hashtable<DecodeHintType, Object> hints) {
    reader = new MultiFormatReader();
    reader.setHints(hints);
    this.fragment = fragment;
  }

  @Override
  public void handleMessage(Message message) {
    if (message.what == R.id.decode) {
      decodeFrame((byte[]) message.obj, message.arg1, message.arg2);
    } else if (message.what == R.id.quit) {
      // Stops this thread's message loop, which lets DecodeThread.run return.
      Looper.myLooper().quit();
    }
  }

  /**
   * Decode the data within the viewfinder rectangle, and time how long it took. For efficiency,
   * reuse the same reader objects from one decode to the next.
   *
   * @param data The YUV preview frame.
   * @param width The width of the preview frame.
   * @param height The height of the preview frame.
   */
  private void decodeFrame(byte[] data, int width, int height) {
    long start = System.currentTimeMillis();
    Result rawResult = null;

    //旋转image 90度
    byte[] rotatedData = new byte[data.length];
    // Rotates the luminance plane 90 degrees clockwise: pixel (x, y) lands in row x, column
    // height-1-y. Only the first width*height bytes are copied, and the rest stay zero.
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++)
        rotatedData[x * height + height - y - 1] = data[x + y * width];
    }
    int tmp = width; // the rotated frame has width and height swapped
    width = height;
    height = tmp;
    CameraManager cameraManager=CameraManager.get();
    PlanarYUVLuminanceSource source=cameraManager.buildLuminanceSource(rotatedData, width, height);
    BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
    try {
      rawResult = reader.decodeWithState(bitmap);
    } catch (ReaderException re) {
      // continue
    } finally {
      // Resetting after every attempt, success or not, keeps reader state from one frame out of
      // the next.
      reader.reset();
    }

    if (rawResult != null) {
      long end = System.currentTimeMillis();
      Log.d(TAG, "Found barcode (" + (end - start) + " ms):\n" + rawResult.toString());
      Message message = Message.obtain(fragment.getHandler(), R.id.decode_succeeded,
          rawResult);
      Bundle bundle = new Bundle();
      bundle.putParcelable("barcode_bitmap",
          source.renderCroppedGreyscaleBitmap());
      message.setData(bundle);
      message.sendToTarget();
    } else {
      // A frame without a code still gets a reply, decode_failed.
      Message message = Message.obtain(fragment.getHandler(), R.id.decode_failed);
      message.sendToTarget();
    }
  }
}
