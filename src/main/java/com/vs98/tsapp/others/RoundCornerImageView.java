/*
 * An ImageView that clips its drawing to a rounded rectangle covering the whole view, with a 4 dp
 * corner radius, before ImageView draws, so the image and its background are cut off at the
 * corners.
 */
package com.vs98.tsapp.others;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.vs98.tsapp.util.StatusBarHelper;

public class RoundCornerImageView extends ImageView {

    public RoundCornerImageView(Context context) {
        this(context,null);
    }

    public RoundCornerImageView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public RoundCornerImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The path is rebuilt on each draw, so it follows any size change.
        Path path = new Path();
        int w = getWidth();
        int h = getHeight();
        path.addRoundRect(new RectF(0, 0, w, h), StatusBarHelper.dpToPx(getContext(),4.0F),StatusBarHelper.dpToPx(getContext(),4.0F), Path.Direction.CW);
        canvas.clipPath(path);
        super.onDraw(canvas);
    }
}
