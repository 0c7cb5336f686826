// Replacement for aigestudio DatePicker (not served by any registry), written from the app's calls.
package cn.aigestudio.datepicker.bizs.decors;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/** Draws the mark behind a date that DPCManager decorates. */
public class DPDecor {
    public void drawDecorBG(Canvas canvas, Rect rect, Paint paint) {
    }
}
