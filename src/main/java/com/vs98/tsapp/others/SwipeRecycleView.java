/*
 * A RecyclerView that tracks a single SwipeMenuLayout row as the open menu. On touch-down it finds
 * the row under the finger. If that is a different row while the tracked menu's state is not 0, it
 * closes the menu and takes the gesture. Otherwise it makes the touched row the tracked one.
 * Horizontal drags beyond the touch slop are left to the child row, so the row can swipe while
 * vertical gestures still scroll the list.
 */
package com.vs98.tsapp.others;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class SwipeRecycleView extends RecyclerView {
    private SwipeMenuLayout openMenu;
    /**
     * Adapter position of openMenu; it is 0 until a row is first tracked.
     */
    private int openPosition;
    private int lastX;
    private int lastY;
    private int downX;
    private int downY;
    protected int touchSlop;
    public SwipeRecycleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public SwipeRecycleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The device's scaled distance a finger must move before the motion counts as a drag.
        this.touchSlop = ViewConfiguration.get(this.getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // super is called first, so RecyclerView keeps its own gesture state even when the result
        // is replaced below.
        boolean intercept = super.onInterceptTouchEvent(e);
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.downX = (int) e.getX();
                this.downY = (int) e.getY();
                this.lastX = (int) e.getX();
                this.lastY = (int) e.getY();
                int downTapPosition;
                View tmpView = findChildViewUnder(this.downX, this.downY);
                if (tmpView != null) {
                    downTapPosition = getChildAdapterPosition(tmpView);
                    // A touch on another row closes the menu that is currently open
                    if (downTapPosition != this.openPosition && this.openMenu != null && this.openMenu.state != 0) {
                        if (this.openMenu.isOpen()) {
                            this.openMenu.close();
                        }
                        // Intercepting sends this gesture to onTouchEvent instead of the row, so
                        // the tap closes the menu without reaching the touched row.
                        intercept = true;
                    } else {
                        RecyclerView.ViewHolder vh = findViewHolderForAdapterPosition(downTapPosition);
                        if (vh != null) {
                            View v = vh.itemView;
                            if (v != null && v instanceof SwipeMenuLayout) {
                                this.openMenu = (SwipeMenuLayout) v;
                                this.openPosition = downTapPosition;
                            }
                        }
                        intercept = false;
                    }
                } else {
                    // A touch-down on empty space, outside any row, is not intercepted.
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_MOVE:
                // lastX and lastY are only set on touch-down, so dx is the total travel. For
                // example, down at x=300 and a move to x=260 gives dx=40; if that exceeds the slop
                // and |dy|, the gesture stays with the row.
                int dx = (int) (this.lastX - e.getX());
                int dy = (int) (this.lastY - e.getY());
                if (Math.abs(dx) > this.touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    return false;
                } else if (this.openMenu != null && this.openMenu.state != 0) {
                    return false;
                }
                break;
        }
        return intercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false on touch-down means no later events of that gesture reach this
                // view, unless the tracked menu is active.
                if (this.openMenu != null && this.openMenu.isActive()) {
                } else {
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
                // Any move or lift closes an open tracked menu; super then handles scrolling as
                // usual.
                if(this.openMenu != null && this.openMenu.isOpen()) {
                    this.openMenu.close();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                break;
        }
        return super.onTouchEvent(e);
    }
}
