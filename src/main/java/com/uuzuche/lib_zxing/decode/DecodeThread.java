/*
 * Builds decoding hints from the requested formats, character set and result-point callback, then
 * runs a Looper thread that hosts a DecodeHandler; getHandler waits on a latch until run has
 * created that handler, so the thread must be started first.
 */
package com.uuzuche.lib_zxing.decode;

import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ResultPointCallback;
import com.uuzuche.lib_zxing.activity.CaptureFragment;

import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

final class DecodeThread extends Thread {

  private final CaptureFragment fragment;
  private final Hashtable<DecodeHintType, Object> hints;
  private Handler handler;
  private final CountDownLatch ready;

  DecodeThread(CaptureFragment activity, Vector<BarcodeFormat> decodeFormats, String characterSet,
      ResultPointCallback resultPointCallback) {

    this.fragment = activity;
    ready = new CountDownLatch(1);

    hints = new Hashtable<DecodeHintType, Object>(3);

    // Null or empty input falls back to the combined 1D, QR code and Data Matrix format sets.
    if (decodeFormats == null || decodeFormats.isEmpty()) {
      decodeFormats = new Vector<BarcodeFormat>();
      decodeFormats.addAll(DecodeFormatManager.ONE_D_FORMATS);
      decodeFormats.addAll(DecodeFormatManager.QR_CODE_FORMATS);
      decodeFormats.addAll(DecodeFormatManager.DATA_MATRIX_FORMATS);
    }
    hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);

    if (characterSet != null) {
      hints.put(DecodeHintType.CHARACTER_SET, characterSet);
    }
    hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, resultPointCallback);
  }

  Handler getHandler() {
    try {
      ready.await();
    } catch (InterruptedException e) {
    }
    return handler;
  }

  @Override
  public void run() {
    // Preparing the Looper first binds the new handler to this thread; counting down only after
    // the assignment lets waiting callers see it, and loop blocks until a quit message ends it.
    Looper.prepare();
    handler = new DecodeHandler(fragment, hints);
    ready.countDown();
    Looper.loop();
  }

}
