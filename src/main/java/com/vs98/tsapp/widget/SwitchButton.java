/*
 * Draws a toggle as a rounded track filled with an on or off colour, a thin border and a white
 * round thumb, and animates the thumb between the ends when the checked state changes. The button
 * registers itself as its own checked-change listener and keeps any caller's listener separately,
 * calling it first on each change. The change then disables the button and runs an ObjectAnimator
 * on animationProgress from 0 to 1 over 200 ms. setAnimationProgress moves the thumb and stores
 * the progress that drawTrack blends colours with while disabled; the button is re-enabled when
 * the animation ends.
 */
package com.vs98.tsapp.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.vs98.tsapp.R;

public class SwitchButton extends ToggleButton implements CompoundButton.OnCheckedChangeListener {
  private int radius; // half of the measured height
  private final RectF trackRect = new RectF(0, 0, 0, 0);
  private final Point thumbCenter = new Point(0, 0);
  private final Point leftCenter = new Point(0, 0), rightCenter = new Point(0, 0);
  /**
   * Both constructors call init; this flag makes any later call do nothing.
   */
  private boolean initialized;
  private final Interpolator interpolator = new DecelerateInterpolator(1f);
  private OnCheckedChangeListener checkedChangeListener;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private int onColor;
  private int offColor;
  /**
   * Last value set by the animator; it stays at 1 after an animation ends.
   */
  float progress;

  public SwitchButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  public SwitchButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  private void init() {
    if (initialized) return;
    setBackgroundColor(Color.argb(0, 0, 0, 0));
    super.setOnCheckedChangeListener(this);
    offColor = getResources().getColor(R.color.clouds);
    onColor = ThemeManager.getInstance(getContext()).getThemeColor();
    initialized = true;
  }

  /**
   * DecelerateInterpolator with factor 1 maps t to 1-(1-t)^2: from 20 to 80 at progress 0.5 gives
   * 20 + 0.75*60 = 65.
   */
  private int interpolate(float progress, int start, int end) {
    return (int) (start + interpolator.getInterpolation(progress) * (end - start));
  }

  /**
   * Blends each ARGB channel linearly with the raw progress, not the interpolator. Example: red 0
   * to 200 at progress 0.5 gives 100; progress 0 returns the start colour and 1 the end colour.
   */
  private int blendColor(float progress, Object startColor, int endColor) {
    int start = (Integer) startColor;
    int startA = (start >> 24) & 0xff, startR = (start >> 16) & 0xff;
    int startG = (start >> 8) & 0xff, startB = start & 0xff;
    int endA = (endColor >> 24) & 0xff, endR = (endColor >> 16) & 0xff;
    int endG = (endColor >> 8) & 0xff, endB = endColor & 0xff;

    return ((startA + (int) (progress * (endA - startA))) << 24)
        | ((startR + (int) (progress * (endR - startR))) << 16)
        | ((startG + (int) (progress * (endG - startG))) << 8)
        | ((startB + (int) (progress * (endB - startB))));
  }

  @Override @TargetApi(11) public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
    if (checkedChangeListener != null) {
      checkedChangeListener.onCheckedChanged(compoundButton, b);
    }
    // Disabling both blocks taps during the animation and switches drawTrack to the blended
    // colour.
    setEnabled(false);
    // The property name is resolved to setAnimationProgress by reflection, so renaming that method
    // stops the animation.
    ObjectAnimator anim =
        ObjectAnimator.ofFloat(this, "animationProgress", 0, 1);
    anim.setDuration(200);
    anim.addListener(new Animator.AnimatorListener() {
      @Override public void onAnimationStart(Animator animator) {

      }

      @Override public void onAnimationEnd(Animator animator) {
        setEnabled(true);
      }

      @Override public void onAnimationCancel(Animator animator) {

      }

      @Override public void onAnimationRepeat(Animator animator) {

      }
    });
    anim.start();
  }

  private void drawTrack(Canvas canvas) {
    paint.setStyle(Paint.Style.FILL);

    // When enabled, the fill is simply the current state's colour; while disabled it fades from
    // the old state's colour to the new one.
    if (isEnabled()) {
      paint.setColor(getBgColor());
    } else if (isChecked()) {
      paint.setColor(blendColor(progress, offColor, onColor));
    } else {
      paint.setColor(blendColor(progress, onColor, offColor));
    }

    canvas.drawRoundRect(trackRect, radius, radius, paint);
  }

  private void drawBorder(Canvas canvas) {
    // trackRect is inset by one pixel so this 2-pixel stroke, centred on the edge, stays inside
    // the view.
    paint.setStrokeWidth(2);
    paint.setStyle(Paint.Style.STROKE);
    paint.setColor(getResources().getColor(R.color.clouds));
    canvas.drawRoundRect(trackRect, radius, radius, paint);
  }

  private void drawThumb(Canvas canvas) {
    paint.setStyle(Paint.Style.FILL_AND_STROKE);
    paint.setColor(Color.WHITE);
    paint.setAlpha(255);
    // The thumb radius is 85% of the track's corner radius: height 60 gives radius 30 and thumb
    // 25.
    canvas.drawCircle(thumbCenter.x, thumbCenter.y, (int) (radius * .85f), paint);
  }

  private int getBgColor() {
    return isChecked() ? onColor : offColor;
  }

  @Override protected void onDraw(Canvas canvas) {
    drawTrack(canvas);
    drawBorder(canvas);
    drawThumb(canvas);
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    // Padding is added on top of the spec size, then clamped to the spec by resolveSizeAndState;
    // the state bits it adds are masked off, leaving the size in pixels.
    final int w = ViewCompat.resolveSizeAndState(
        MeasureSpec.getSize(widthMeasureSpec) + getPaddingLeft() + getPaddingRight(),
        widthMeasureSpec, 1) & MEASURED_SIZE_MASK;
    final int h = ViewCompat.resolveSizeAndState(
        MeasureSpec.getSize(heightMeasureSpec) + getPaddingBottom() + getPaddingTop(),
        heightMeasureSpec, 0) & MEASURED_SIZE_MASK;

    // Example: 120 by 60 gives radius 30, end centres at x 30 and 90, and a track from (1,1) to
    // (119,59).
    radius = h / 2;
    rightCenter.set(w - radius, h / 2);
    leftCenter.set(radius, h / 2);

    // Outside an animation, the thumb sits at the end that matches the current state.
    if (isChecked()) {
      thumbCenter.set(rightCenter.x, rightCenter.y);
    } else {
      thumbCenter.set(leftCenter.x, leftCenter.y);
    }

    trackRect.set(1, 1, w - 1, h - 1);

    setMeasuredDimension(w, h);
  }

  public void setAnimationProgress(float progress) {
    final int start = leftCenter.x;
    final int end = rightCenter.x;

    this.progress = progress;

    // When unchecking, the position is mirrored: with width 120, progress 0 gives 30 and then 90,
    // so the thumb travels from the right end to the left end at 30. This relies on getWidth()
    // equalling the measured width.
    thumbCenter.x = interpolate(progress, start, end);
    if (!isChecked()) thumbCenter.x = getWidth() - thumbCenter.x;

    // postInvalidate allows this call from any thread.
    postInvalidate();
  }

  /**
   * Changes only the checked colour; the unchecked colour keeps its resource value.
   */
  public void setEnableColor(int color) {
    this.onColor = color;
    postInvalidate();
  }

  /**
   * Leaves the internal listener from init in place; the caller's listener is called from
   * onCheckedChanged instead.
   */
  @Override public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
    this.checkedChangeListener = listener;
  }

}
