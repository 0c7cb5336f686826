/*
 * Makes a leftward swipe slide the second child (content) off to the left and reveal the first
 * child (menu) in a strip on the right, up to a fifth of the screen width. scrollOffset, from 0
 * (closed) to menuWidth (open), drives onLayout. Touch handling changes it directly while
 * dragging, and open and close animate it with a Scroller that computeScroll advances frame by
 * frame. A static list of attached instances lets open first close any other layout that is fully
 * open.
 */
package com.vs98.tsapp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

import java.util.ArrayList;

public class PullRightLayout extends FrameLayout {
  /**
   * State moves from closed to opening when a leftward drag passes touchSlop, and computeScroll
   * settles it to closed or opened when the offset reaches 0 or menuWidth.
   */
  private static final int STATE_CLOSED_IDLE = 1;
  private static final int STATE_OPENING = 2;
  private static final int STATE_OPENED_IDLE = 3;

  /**
   * Shared by all instances; each layout adds itself on attach and removes itself on detach.
   */
  public static ArrayList<PullRightLayout> layouts = new ArrayList<>();

  private int state = STATE_CLOSED_IDLE;
  private int menuWidth;
  private int scrollOffset;
  private int touchSlop;
  private int[] screenSize;
  private int contentHeight;
  private float lastX;
  private float downX;
  private float deltaX;
  private ViewGroup menuView;
  private ViewGroup contentView;
  private Scroller scroller;
  private OnClickListener pendingClickListener;

  /**
   * Linear 300 ms scroll from the current offset by dX; requestLayout starts the cycle in which
   * computeScroll reads the next offset and lays out again.
   */
  private void animateScroll(int dX) {
    scroller.startScroll(scrollOffset, 0, dX, 0, 300);
    requestLayout();
  }

  private int clamp(int value, int min, int max) {
    return Math.max(min, Math.min(value, max));
  }

  private void initLayout() {
    DisplayMetrics dm = getResources().getDisplayMetrics();
    screenSize = new int[] {dm.widthPixels, dm.heightPixels};
    // Example: a screen 1080 pixels wide gives menuWidth 216 and touchSlop 90.
    menuWidth = screenSize[0] / 5;
    touchSlop = screenSize[0] / 12;
    scroller = new Scroller(getContext(), new LinearInterpolator());
  }

  public PullRightLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initLayout();
  }

  public PullRightLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * dX is what remains to reach menuWidth: offset 80 with menuWidth 216 animates by 136. The
   * animation is skipped while another scroll is still running.
   */
  public void open() {
    for (PullRightLayout layout : layouts) {
      if (layout.getState() == STATE_OPENED_IDLE) {
        layout.close();
      }
    }
    if (scroller.isFinished()) {
      animateScroll(menuWidth - scrollOffset);
    }
  }

  public void close() {
    if (scroller.isFinished()) {
      animateScroll(-scrollOffset);
    }
  }

  public int getState() {
    return state;
  }

  /**
   * computeScrollOffset returns true one last time with the final position, so reaching 0 or
   * menuWidth sets the idle state and stops the scroller.
   */
  @Override public void computeScroll() {
    if (scroller.computeScrollOffset()) {
      scrollOffset = scroller.getCurrX();
      requestLayout();
      if (scrollOffset == 0) {
        state = STATE_CLOSED_IDLE;
        scroller.forceFinished(true);
      } else if (scrollOffset == menuWidth) {
        state = STATE_OPENED_IDLE;
        scroller.forceFinished(true);
      }
    }
  }

  /**
   * Needs at least two children that are ViewGroups: index 0 is taken as the menu and index 1 as
   * the content. A click listener set before attach is applied now, and the menu is sized to
   * menuWidth by full height.
   */
  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    menuView = (ViewGroup) getChildAt(0);
    contentView = (ViewGroup) getChildAt(1);
    if (pendingClickListener != null) {
      contentView.setOnClickListener(pendingClickListener);
      pendingClickListener = null;
    }
    layouts.add(this);
    menuView.setLayoutParams(new FrameLayout.LayoutParams(menuWidth, FrameLayout.LayoutParams.MATCH_PARENT));
  }

  @Override protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    layouts.remove(this);
  }

  public void requestParentDisallowIntercept(boolean disallowIntercept) {
    ViewParent parentView = getParent();
    if (parentView != null) parentView.requestDisallowInterceptTouchEvent(disallowIntercept);
  }

  /**
   * Edges count as inside; always false unless the layout is fully open.
   */
  public boolean isPointInMenu(MotionEvent ev) {
    return state == STATE_OPENED_IDLE
        && !(ev.getX() < menuView.getLeft())
        && !(ev.getX() > menuView.getRight())
        && !(ev.getY() < menuView.getTop())
        && !(ev.getY() > menuView.getBottom());
  }

  @Override public boolean onInterceptTouchEvent(MotionEvent ev) {
    // While the scroll animation runs, all touches are taken by this layout
    if (!scroller.isFinished()) {
      return true;
    }
    switch (ev.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        lastX = downX = ev.getX();
        break;
      case MotionEvent.ACTION_MOVE:
        lastX = ev.getX();
        // Takes the gesture only for a leftward move of at least touchSlop: a down at 500 and a
        // move to 400 with slop 90 gives -100, so the rest of the drag goes to onTouchEvent, while
        // rightward drags stay with the children.
        boolean isSliding = Math.abs(ev.getX() - downX) >= touchSlop;
        if (ev.getX() - downX < 0 && isSliding) {
          return true;
        }
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        // Lets the parent intercept again, undoing what onTouchEvent requests while dragging.
        requestParentDisallowIntercept(false);
        break;
    }
    return false;
  }

  @Override public boolean onTouchEvent(MotionEvent event) {
    if (!scroller.isFinished()) {
      return true;
    }
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        lastX = downX = event.getX();
        // When open, a down outside the menu closes the layout; a down inside the menu is also
        // consumed here.
        if (state == STATE_OPENED_IDLE) {
          if (!isPointInMenu(event)) {
            close();
          }
        } else {
          return super.onTouchEvent(event);
        }
        break;
      case MotionEvent.ACTION_MOVE:
        if (state == STATE_OPENED_IDLE) {
          close();
        } else {
          boolean isSliding = Math.abs(event.getX() - downX) >= touchSlop;
          // The first move past the slop only switches to opening and restarts lastX from here, so
          // the offset grows from this point rather than from the down position.
          if (event.getX() - downX < 0 && isSliding && state != STATE_OPENING) {
            lastX = event.getX();
            state = STATE_OPENING;
            return false;
          }
          if (state == STATE_OPENING) {
            requestParentDisallowIntercept(true);
            // deltaX is positive for a leftward step: lastX 400 to 380 adds 20, and the offset is
            // then clamped to 0..menuWidth.
            deltaX = lastX - event.getX();
            scrollOffset += deltaX;
            scrollOffset = clamp(scrollOffset, 0, menuWidth);
            lastX = event.getX();
            requestLayout();
          } else {
            return super.onTouchEvent(event);
          }
        }
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        requestParentDisallowIntercept(false);
        if (state == STATE_OPENING) {
          // Only the last step's sign decides: a final leftward step opens fully, otherwise the
          // layout closes.
          if (deltaX > 0) {
            open();
          } else {
            close();
          }
          return false;
        } else if (state == STATE_OPENED_IDLE) {
          return isPointInMenu(event);
        } else {
          return super.onTouchEvent(event);
        }
      default:
        return super.onTouchEvent(event);
    }
    return true;
  }

  @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    // Example: width 1080 and offset 216 place the content from -216 to 864 and the menu from 864
    // to 1080.
    contentHeight = bottom - top;
    int width = right - left;
    // Content and menu move together, so the menu's left edge always meets the content's right
    // edge. Children are laid out in this view's own coordinates.
    contentView.layout(-scrollOffset, 0, width - scrollOffset, contentHeight);
    menuView.layout(width - scrollOffset, 0, width, contentHeight);
  }

  // 顶层消费点击事件
  @Override public void setOnClickListener(OnClickListener l) {
    // Before attach the content child is not yet known, so the listener waits in
    // pendingClickListener.
    if (contentView != null) {
      contentView.setOnClickListener(l);
    } else {
      pendingClickListener = l;
    }
  }
}
