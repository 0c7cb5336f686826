/*
 * Turns touch input on the rendered view into changes of the renderer's angles and zoom, and keeps
 * the view drifting on its own between touches. Three CountDownTimers move the view: an
 * auto-scroll timer that nudges angleY every 10 ms, a fling timer started by a fast lift whose
 * steps shrink each tick, and a settle timer that raises angleX in mode 1. onTouchEvent drives the
 * timers: a lift pauses auto-scroll and posts a handler message that restarts it 8 s later, while
 * a new press drops that message and stops any fling. Pinches go to dragBy, single-finger drags
 * turn the view directly, and release() stops everything.
 */
package com.vs98.PlaySDK;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

public class GL2JNIViewGesture extends GL2JNIView {

    /**
     * Fingers down in the current gesture: set to 1 on the first press, counted up and down as
     * extra pointers land and lift, and reset to 0 on the final lift; two or more makes a move a
     * pinch.
     */
    private int pointerCount = 0;
    /**
     * Finger span at the last applied zoom step; set when a second finger lands and moved forward
     * only once the span changes by more than 1.5 px.
     */
    float lastSpan = 0f;
    /**
     * Set by any multi-finger move and cleared only on the final lift, so the finger left down
     * after a pinch does not turn the view.
     */
    public boolean scaling = false;
    /** Set when a double tap has put the zoom back to its start. */
    private boolean scaleRestored;

    /**
     * 85 dp and 30 dp, converted to pixels with SizeUtils when the view is built.
     */
    public int edgeTop = com.blankj.utilcode.util.SizeUtils.dp2px(85.0F);
    public int edgeBottom = com.blankj.utilcode.util.SizeUtils.dp2px(30.0F);

    /**
     * Step shared by auto-scroll and fling, whose sign sets the direction. A fling overwrites it
     * with ±10 (±10/3 in mode 6), so auto-scroll later resumes in the fling's direction at 0.1 per
     * 10 ms tick; in mode 6 auto-scroll flips its sign at each horizontal bound.
     */
    private float scrollSpeed = 10f;
    /**
     * Divisor under the square root in each fling tick, reset to 2 per fling and raised by 1 per
     * tick, so steps run 10/√2 ≈ 7.07, 10/√3 ≈ 5.77, 10/√4 = 5 and so on.
     */
    private float speedFactor = 2f;

    private VelocityTracker velocityTracker;
    private CountDownTimer autoScrollTimer;
    public CountDownTimer flingTimer;
    public CountDownTimer settleTimer;

    /**
     * Bound to the looper of the constructing thread; it carries only the delayed auto-scroll
     * restart.
     */
    private Handler handler;
    /**
     * View whose visibility a short single-finger tap toggles; set by setView and cleared by
     * clearView.
     */
    private View touchView;
    private final int MSG_RESTART_SCROLL = 153;

    /**
     * Time of the last press, compared on lift to tell a tap under 100 ms from a drag.
     */
    private float pressTime;

    /**
     * Time of the first press of a possible double tap; a press more than 200 ms after it starts a
     * new count.
     */
    private long lastDownTime;
    private long lastUpTime;
    private int clickCount;

    private float firstDownRawX, secondDownRawX;

    public GL2JNIViewGesture(Context context) {
        super(context);
        // A restart message starts auto-scroll again and stops any fling still running.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_RESTART_SCROLL:

                        handler.removeMessages(MSG_RESTART_SCROLL);
                        autoScrollTimer.start();
                        flingTimer.cancel();

                        break;
                }

            }
        };
        // Fling: ticks every 25 ms for up to 3 s, each moving angleY by scrollSpeed/√speedFactor;
        // nothing moves in mode 5.
        flingTimer = new CountDownTimer(3000, 25) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (renderer.getMode() != 5) {
                    // 惯性滑动，速度随时间衰减
                    float offset = renderer.angleY + scrollSpeed / (float) Math.sqrt(speedFactor);
                    // Clamping to [minX, limitX] applies only when limitX exceeds minX; otherwise
                    // angleY is left unbounded. The same rule holds for every bound check in this
                    // class.
                    if (renderer.limitX > renderer.minX) {
                        if (offset > renderer.limitX) {
                            offset = renderer.limitX;
                        } else if (offset < renderer.minX) {
                            offset = renderer.minX;
                        }
                    }
                    renderer.angleY = offset;
                    speedFactor++;
                }
            }

            @Override
            public void onFinish() {
            }
        };
        // Settle: outside mode 5 each tick raises angleX by 0.1/√2 ≈ 0.0707 until it reaches 15,
        // then the timer cancels itself.
        settleTimer = new CountDownTimer(3000, 1) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (renderer.getMode() != 5) {
                    if (renderer.angleX < 15f) {
                        renderer.angleX += 0.1f / (float) Math.sqrt(2);
                    } else {
                        settleTimer.cancel();
                    }
                }
            }

            @Override
            public void onFinish() {
            }
        };
        // Auto-scroll runs from construction onward.
        startAutoScroll();

    }


    /**
     * Same handler, fling and settle setup as the single-argument constructor, for building the
     * view from layout attributes.
     */
    public GL2JNIViewGesture(Context context, AttributeSet attrs) {
        super(context, attrs);
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_RESTART_SCROLL:
                        handler.removeMessages(MSG_RESTART_SCROLL);
                        autoScrollTimer.start();
                        flingTimer.cancel();
                        break;
                }

            }
        };
        flingTimer = new CountDownTimer(3000, 25) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (renderer.getMode() != 5) {
                    // 惯性滑动，速度随时间衰减
                    float offset = renderer.angleY + scrollSpeed / (float) Math.sqrt(speedFactor);
                    if (renderer.limitX > renderer.minX) {
                        if (offset > renderer.limitX) {
                            offset = renderer.limitX;
                        } else if (offset < renderer.minX) {
                            offset = renderer.minX;
                        }
                    }
                    renderer.angleY = offset;
                    speedFactor++;
                }
            }

            @Override
            public void onFinish() {
            }
        };
        settleTimer = new CountDownTimer(3000, 1) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (renderer.getMode() != 5) {
                    if (renderer.angleX < 15f) {
                        renderer.angleX += 0.1f / (float) Math.sqrt(2);
                    } else {
                        settleTimer.cancel();
                    }
                }
            }

            @Override
            public void onFinish() {
            }
        };
        startAutoScroll();

    }

    /**
     * 多指移动产生的距离
     */
    public float spacing(MotionEvent event) {
        // Straight-line distance in pixels between pointers 0 and 1; it needs two pointers down,
        // as in ACTION_POINTER_DOWN and pinch moves.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Replaces autoScrollTimer with a timer lasting Integer.MAX_VALUE ms that ticks every 10 ms,
     * moving angleY by scrollSpeed/100 (0.1 at the default 10). It pauses in mode 5, and in mode 6
     * until renderer.finished is set. On the constructors' call autoScrollTimer is still null, so
     * the guard is skipped.
     */
    public void startAutoScroll() {
        if (autoScrollTimer != null && flingTimer != null) {
            autoScrollTimer.start();
            flingTimer.cancel();
        }
        autoScrollTimer = new CountDownTimer(Integer.MAX_VALUE, 10) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (renderer.getMode() != 5 && (renderer.getMode() != 6 || renderer.finished)) {
                    float offset = renderer.angleY + scrollSpeed / 100;
                    if (renderer.limitX > renderer.minX) {
                        if (offset > renderer.limitX) {
                            offset = renderer.limitX;
                            // In mode 6 reaching either bound reverses scrollSpeed, so the view
                            // sweeps back and forth.
                            if (renderer.getMode() == 6) {
                                scrollSpeed = scrollSpeed * -1;
                            }
                        } else if (offset < renderer.minX) {
                            offset = renderer.minX;
                            if (renderer.getMode() == 6) {
                                scrollSpeed = scrollSpeed * -1;
                            }
                        }
                    }
                    renderer.angleY = offset;
                }
            }

            @Override
            public void onFinish() {
            }
        };
        autoScrollTimer.start();

    }

    /**
     * 双指控制的缩放值
     */
    public void dragBy(float dx, float startDx) {
        // Turns a change in finger span into a zoom step. Mode 5 adds (dx − startDx)/2000; other
        // modes scale the change by (zoomLimit − zoomTarget) over four times the screen diagonal.
        // Example: 1080×1920 screen, diagonal ≈ 2203 px, range 2, span +100 px gives +0.0227, or
        // +0.05 in mode 5. The result is held within [zoomTarget, zoomLimit].
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float w = dm.widthPixels;
        float h = dm.heightPixels;
        float scope = renderer.zoom;
        if (renderer.getMode() == 5) {
            scope += (dx - startDx) / 2000;
        } else {
            scope = (float) ((dx - startDx) * (renderer.zoomLimit - renderer.zoomTarget) / Math.sqrt(h * h + w * w) / 4 + scope);
        }
        if (scope > renderer.zoomLimit) {
            scope = renderer.zoomLimit;
        } else if (scope < renderer.zoomTarget) {
            scope = renderer.zoomTarget;
        }
        renderer.zoom = scope;
    }

    public void clearView(View v) {
        // Forgets the tap-toggle view only when it is the one passed in, so clearing another view
        // leaves it set.
        if (v.equals(touchView)) {
            touchView = null;
        }
    }

    /**
     * Stops the renderer and all three timers, then drops queued handler messages so a pending
     * restart cannot start a timer that was just nulled.
     */
    public void release() {
        renderer.release();
        if (settleTimer != null) {
            settleTimer.cancel();
            settleTimer = null;
        }
        if (autoScrollTimer != null) {
            autoScrollTimer.cancel();
            autoScrollTimer = null;
        }
        if (flingTimer != null) {
            flingTimer.cancel();
            flingTimer = null;
        }

        handler.removeCallbacksAndMessages(null);
        handler = null;
    }

    /**
     * Raw screen position of the previous event, rewritten at the end of every onTouchEvent, so
     * move deltas are per event rather than from the press.
     */
    float downRawX;
    float downRawY;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Masking strips the pointer index bits so ACTION_POINTER_DOWN and ACTION_POINTER_UP match
        // for any finger.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // The listener hears every first press, before click counting.
                if (scaleListener != null) {
                    scaleListener.onScale();
                }
                // Example: a first press at t (lastDownTime still 0) makes the count 1 and stamps
                // t; a press at t+150 makes it 2 and is judged as a double tap; a press at t+300
                // is over 200 ms from the stamp, so the count restarts at 1.
                if (lastDownTime != 0 && System.currentTimeMillis() - lastDownTime > 200) {
                    clickCount = 0;
                }
                clickCount++;
                //当前为第一次点击时间
                if (clickCount == 1) {
                    lastDownTime = System.currentTimeMillis();
                    firstDownRawX = event.getRawX();
                } else if (clickCount == 2) {
                    secondDownRawX = event.getRawX();
                    // Holds the second press time; the double tap counts only within 200 ms, in
                    // mode 5, when zoomed away from zoomTarget, and with under 3 px of horizontal
                    // travel between the presses.
                    lastUpTime = System.currentTimeMillis();
                    //在200 ms内 按下两次，作为一次双击事件：视图切到原尺寸
                    if ((lastUpTime - lastDownTime < 200) && renderer.getMode() == 5 && renderer.zoom != renderer.zoomTarget && Math.abs(secondDownRawX - firstDownRawX) < 3) {
                        renderer.zoom = renderer.zoomTarget;
                        scaleRestored = true;
                    }
                }
                flingTimer.cancel();
                // A press drops the restart queued by the last lift, so auto-scroll waits until 8 s
                // after the next one.
                handler.removeMessages(MSG_RESTART_SCROLL);
                pressTime = System.currentTimeMillis();
                // One tracker per gesture: obtained on the first press, cleared on later presses
                // while it exists, recycled on lift.
                if (velocityTracker == null) {
                    velocityTracker = VelocityTracker.obtain();
                } else {
                    velocityTracker.clear();
                }
                velocityTracker.addMovement(event);
                pointerCount = 1;
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                pointerCount++;
                // Baseline span for the pinch; it uses pointers 0 and 1 even when a third finger
                // is the one landing.
                lastSpan = spacing(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                pointerCount--;
                break;
            case MotionEvent.ACTION_UP:
                // The lift ends any pinch lock, pauses auto-scroll and queues its restart 8 s
                // later.
                scaling = false;
                autoScrollTimer.cancel();
                handler.sendEmptyMessageDelayed(MSG_RESTART_SCROLL, 8000);
                if (velocityTracker != null) {
                    // Velocity in px/s as last computed in ACTION_MOVE; beyond 1000 px/s either
                    // way the lift becomes a fling.
                    float xV = velocityTracker.getXVelocity();
                    if (Math.abs(xV) > 1000) {
                        speedFactor = 2f;
                        // Only the direction of the swipe is kept; every fling starts from the
                        // same ±10 whatever the speed.
                        scrollSpeed = xV < 0 ? -10 : 10;
                        if (renderer.getMode() == 6) {
                            scrollSpeed = scrollSpeed / 3;
                        }
                        flingTimer.start();
                    } else if (System.currentTimeMillis() - pressTime < 100 && pointerCount == 1) {
                        // A single-finger press shorter than 100 ms toggles touchView between GONE
                        // and VISIBLE; INVISIBLE is left alone.
                        if (touchView != null && touchView.getVisibility() == View.GONE) {
                            touchView.setVisibility(View.VISIBLE);
                        } else if (touchView != null && touchView.getVisibility() == View.VISIBLE) {
                            touchView.setVisibility(View.GONE);
                        }
                    }
                    // Recycled and nulled so the next press obtains a fresh tracker.
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                // In mode 1 each lift starts the settle that raises angleX toward 15.
                if (renderer.getMode() == 1) {
                    settleTimer.start();
                }
                pointerCount = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                velocityTracker.addMovement(event);
                // Recomputed on every move, in pixels per second, for use at lift.
                velocityTracker.computeCurrentVelocity(1000);
                if (pointerCount >= 2) {
                    float currentSpan = spacing(event);
                    scaling = true;
                    Log.e("缩放判断的距离：", "" + Math.abs(currentSpan - lastSpan));
                    // Changes of 1.5 px or less are skipped and, since lastSpan stays put, they
                    // add up: two moves of +1 px each give 2 px and apply a step.
                    if (Math.abs(currentSpan - lastSpan) > 1.5f) {
                        dragBy(currentSpan, lastSpan);
                        lastSpan = currentSpan;
                    }
                } else if (!scaling) {
                    // Deltas since the previous event, because downRawX and downRawY are rewritten
                    // after every event.
                    float dx = event.getRawX() - downRawX;
                    float dy = event.getRawY() - downRawY;
                    // Mode 5 turns both axes by half the finger travel, with no bounds.
                    if (renderer.getMode() == 5) {
                        renderer.angleY += dx / 2;
                        renderer.angleX += dy / 2;
                    } else {
                        // Modes 0 and 2 invert vertical drag.
                        if (renderer.getMode() == 0 || renderer.getMode() == 2) {
                            dy *= -1;
                        }
                        float offset;
                        // Horizontal gain is 0.5 per pixel, or 0.5/6 ≈ 0.083 in mode 6: a 20 px
                        // drag moves angleY by 10, or about 1.67.
                        if (renderer.getMode() == 6) {
                            offset = renderer.angleY + dx * 0.5f / 6;
                        } else {
                            offset = renderer.angleY + dx * 0.5f;
                        }
                        //左右边界检测
                        if (renderer.limitX > renderer.minX) {
                            if (offset > renderer.limitX) {
                                offset = renderer.limitX;
                            } else if (offset < renderer.minX) {
                                offset = renderer.minX;
                            }
                        }
                        renderer.angleY = offset;
                        //上下边界检测
                        float offsetY = renderer.angleX - dy * 0.5f / 10;
                        if (renderer.limitY > renderer.minY) {
                            if (offsetY > renderer.limitY) {
                                offsetY = renderer.limitY;
                            } else if (offsetY < renderer.minY) {

                                offsetY = renderer.minY;
                            }
                        }
                        renderer.angleX = offsetY;
                    }
                }
                break;
        }
        // Truncated to whole pixels; every event, including pointer changes and lifts, resets the
        // reference for the next move.
        downRawX = (int) event.getRawX();
        downRawY = (int) event.getRawY();
        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
    }

    public ScaleListener scaleListener;

    public void setScaleChanged(ScaleListener listener) {
        this.scaleListener = listener;
    }

    public interface ScaleListener {
        void onScale();
    }

    public void setView(View view) {
        this.touchView = view;
    }
}
