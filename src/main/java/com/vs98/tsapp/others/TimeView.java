/*
 * Draws a horizontal 24-hour ruler of fixed width: 4 pixels per minute, with a 20-pixel margin on
 * each side, for 5800 pixels in all. For each hour mark from 00 to 24 it draws the label, long
 * ticks at the hour, medium ticks at the half hour and short ticks every 10 minutes, along both
 * the top and the bottom. Static helpers format a count of seconds as two-digit hour, minute or
 * second fields. The instance helpers convert between x positions, time values and column indices
 * on the same scale.
 */
package com.vs98.tsapp.others;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.vs98.tsapp.R;

public class TimeView extends View {

    /**
     * Pixel margin before the 00 mark and after the 24 mark.
     */
    private int space = 20;
    private int longTickLength = com.blankj.utilcode.util.SizeUtils.dp2px(10.0F);
    private int mediumTickLength = com.blankj.utilcode.util.SizeUtils.dp2px(7.0F);
    private int shortTickLength = com.blankj.utilcode.util.SizeUtils.dp2px(5.0F);
    private int topMargin = com.blankj.utilcode.util.SizeUtils.dp2px(7.0F);
    /**
     * Pixels per minute.
     */
    private int multiple = 4;
    private int timewViewWidth;
    private Paint paint;
    private String[] timeLabels;
    private int columnWidth;
    private int viewHeight;
    /**
     * 1440 minutes in a day.
     */
    private int totalMinutes = 60 * 24;

    /**
     * Hours are not capped at 24: 3725 gives 3725/3600 = 1, so "01", while 90000 gives "25". Any
     * negative input gives "00".
     */
    public static String formatHours(long seconds) {
        String tempTime;
        int hour;
        if (seconds < 0) {
            tempTime = "00";
        } else {
            hour = (int) (seconds / 3600);
            if (hour < 10) {
                tempTime = "0" + hour;
            } else {
                tempTime = String.valueOf(hour);
            }
        }

        return tempTime;
    }

    public static String formatMinutes(long seconds) {
        String tempTime;
        int minute;
        if (seconds < 0) {
            tempTime = "00";
        } else {
            // For example, 3725 % 3600 = 125, and 125 / 60 = 2, so "02".
            minute = (int) (seconds % 3600 / 60);
            if (minute < 10) {
                tempTime = "0" + minute;
            } else {
                tempTime = String.valueOf(minute);
            }
        }

        return tempTime;
    }

    public static String formatSeconds(long seconds) {
        String tempTime;
        int second;
        if (seconds < 0) {
            tempTime = "00";
        } else {
            second = (int) (seconds % 60);
            if (second < 10) {
                tempTime = "0" + second;
            } else {
                tempTime = String.valueOf(second);
            }
        }

        return tempTime;
    }

    public int getStepMinutes() {
        // With multiple 4 this returns 15.
        return 60 / multiple;
    }

    public int xToMinute(int x) {
        // At 4 pixels per minute each pixel is 15, so the result counts seconds from the 00 mark:
        // x = 260 gives (260-20)*60/4 = 3600, the 01 label.
        return (x - space) * 60 / multiple;
    }

    /**
     * Gives the pixel offset from the 00 mark, without the margin. A start time rounds down and an
     * end time rounds up. For example, 100 s gives 4*100/60 = 6.67, so 6 for a start and 7 for an
     * end. A start that floors to 0 or below uses the ceiling instead, so 10 s (0.67) gives 1.
     */
    public int toColumnIndex(long seconds, boolean isStartTime) {
        int currentXIndex = 0;

        if (isStartTime) {
            currentXIndex = (int) Math.floor(multiple * Float.valueOf(seconds) / 60);

            if (currentXIndex <= 0) {
                currentXIndex = (int) Math.ceil(multiple * Float.valueOf(seconds) / 60);
            }
        } else {
            currentXIndex = (int) Math.ceil(multiple * Float.valueOf(seconds) / 60);
        }
        return currentXIndex;
    }

    public int getMultiple() {
        return multiple;
    }

    public int getSpace() {
        return space;
    }

    public int getTimeViewWidth() {
        return timewViewWidth;
    }

    public TimeView(Context context) {
        super(context);
        init(context);
    }

    public TimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TimeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(2);
        // 1440*4 + 20*2 = 5800; onMeasure uses this width no matter what the parent offers.
        timewViewWidth = totalMinutes * multiple + space * 2;

        // 25 labels, 00 to 24, so both ends of the day are labelled.
        timeLabels = new String[25];

        for (int k = 0; k < 25; k++) {
            if (k < 10)
                timeLabels[k] = "0" + k;
            else
                timeLabels[k] = "" + k;
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(ContextCompat.getColor(getContext(), R.color.transparent));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(38);
        paint.setColor(Color.WHITE);

        // Ascent is negative, so (viewHeight - ascent)/2 drops the baseline below the centre by
        // half the ascent. For example, a height of 100 and an ascent of -35 put it at 67, which
        // roughly centres the digits vertically.
        int baseline = (int) paint.getFontMetrics().ascent;

        int bottom = viewHeight - topMargin;
        int top = topMargin;

        for (int i = 0; i < timeLabels.length; i++) {
            int x1 = i * columnWidth + space;
            int x_middle = x1 + columnWidth / 2;
            // With CENTER alignment each label is centred on its hour tick at x1.
            canvas.drawText(timeLabels[i], x1, (viewHeight - baseline) / 2, paint);
            canvas.drawLine(x1, bottom - longTickLength, x1, bottom, paint);
            canvas.drawLine(x1, top, x1, top + longTickLength, paint);
            canvas.drawLine(x_middle, bottom - mediumTickLength, x_middle, bottom, paint);
            canvas.drawLine(x_middle, top, x_middle, top + mediumTickLength, paint);
            for (int j = 0; j < 6; j++) {
                // Computed as (j*columnWidth)/6, so 40-pixel steps, one for every 10 minutes; j =
                // 0 overlaps the hour tick.
                int x2 = x1 + j * columnWidth / 6;
                canvas.drawLine(x2, bottom - shortTickLength, x2, bottom, paint);
                canvas.drawLine(x2, top, x2, top + shortTickLength, paint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        // 4*1440/24 = 240 pixels per hour column.
        columnWidth = multiple * totalMinutes / 24;
        // Replaces the size super measured: the width is fixed and the height takes the size from
        // the height spec.
        setMeasuredDimension(timewViewWidth, viewHeight);
    }

}
