package com.vs98.tsapp.util;

import android.graphics.Bitmap;

/**
 * Pictures of fisheye cameras: the round image is cut out of the frame as a centred square.
 */
public class BitmapHelper {

    /** The centred square of the picture; null when there is no picture. */
    public static Bitmap transformBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        // For 1280x720, side is 720.
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // For 1280x720, the square starts at x 280, y 0, since (1280 - 720) / 2 = 280.
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
    }
}
