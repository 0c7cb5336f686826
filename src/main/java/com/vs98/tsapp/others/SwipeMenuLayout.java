package com.vs98.tsapp.others;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * Row of a SwipeRecycleView: child 0 is the content, child 1 the menu laid out just past its right
 * edge; a leftward drag slides the content left by up to the menu's width to show the menu.
 */
public class SwipeMenuLayout extends FrameLayout {
    private static final int STATE_CLOSED = 0;
    private static final int STATE_MOVING = 1;
    private static final int STATE_OPEN = 2;

    /** 0 while the row is closed; SwipeRecycleView reads it. */
    int state = STATE_CLOSED;
    private final Scroller scroller;
    private final int touchSlop;
    private float downX;
    private float lastX;

    public SwipeMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public boolean isOpen() {
        return state == STATE_OPEN;
    }

    /** True while the row is dragged, slides or stands open. */
    public boolean isActive() {
        return state != STATE_CLOSED;
    }

    public void close() {
        slideTo(0);
    }

    private void slideTo(int x) {
        state = STATE_MOVING;
        // Slides from the current offset to x in 300 ms; from 120 to 0, for example, is a dx of
        // -120.
        scroller.startScroll(getScrollX(), 0, x - getScrollX(), 0, 300);
        // Drops any pending step first, so two slides never run at once.
        removeCallbacks(slide);
        postOnAnimation(slide);
    }

    /** One step of the slide a frame; it settles the state where it ends. */
    private final Runnable slide = new Runnable() {
        @Override
        public void run() {
            if (scroller.computeScrollOffset()) {
                scrollTo(scroller.getCurrX(), 0);
                postOnAnimation(this);
            } else {
                // The final offset alone decides the state: 0 is closed, any other offset is open.
                state = getScrollX() == 0 ? STATE_CLOSED : STATE_OPEN;
            }
        }
    };

    private int menuWidth() {
        // Needs a second child; without one, getChildAt returns null and this throws.
        return getChildAt(1).getWidth();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View menu = getChildAt(1);
        // Uses the measured width because the menu has not been laid out yet. Placed past the
        // right edge, the menu shows only when the row is scrolled left.
        menu.layout(right - left, 0, right - left + menu.getMeasuredWidth(), bottom - top);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Recorded here as well, so a drag that starts on a child still has its start
                // point.
                lastX = downX = ev.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                // A horizontal drag past the touch slop is the row's own, not its children's.
                return Math.abs(ev.getX() - downX) > touchSlop;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = downX = ev.getX();
                // Returning true on down makes the rest of the gesture come to this view.
                return true;
            case MotionEvent.ACTION_MOVE:
                // Once the row is dragging, the list must not take the gesture for its own
                // scrolling.
                getParent().requestDisallowInterceptTouchEvent(true);
                state = STATE_MOVING;
                // lastX - x is positive when the finger moves left, so the offset grows and the
                // content moves left.
                int x = getScrollX() + (int) (lastX - ev.getX());
                // Clamped to 0..menu width; with a 200 px menu, an offset of 250 becomes 200.
                scrollTo(Math.max(0, Math.min(x, menuWidth())), 0);
                lastX = ev.getX();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Settles on the nearer end: open past half of the menu, else closed.
                if (state == STATE_MOVING) {
                    // With a 200 px menu, an offset of 101 opens the row and 100 closes it. A tap
                    // with no move leaves the state as it was.
                    slideTo(getScrollX() > menuWidth() / 2 ? menuWidth() : 0);
                }
                break;
        }
        return true;
    }
}
