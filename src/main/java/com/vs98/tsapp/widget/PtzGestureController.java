/*
 * Turns single-finger drags on a view into pan-tilt command codes sent through PtzCommandListener,
 * and sends a stop command when the finger lifts or the touch is cancelled. onTouch passes each
 * event first to handleEvent, which handles the lift, and then to a GestureDetector built on first
 * use, whose onScroll picks a direction from the scroll vector. While a direction is held, a Timer
 * resends it every 500 ms on its own thread. For that reason handleEvent and the timer task lock
 * on the controller to share mode, lastDirection and the timer.
 */
package com.vs98.tsapp.widget;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public class PtzGestureController implements GestureDetector.OnGestureListener, View.OnTouchListener {

  public interface PtzCommandListener {
    void sendCommand(int ptzCmd, int speed, int preset);
  }

  /**
   * onDown and handleEvent set this back to 0 and onScroll sets 2; while it is 1, onScroll ignores
   * drags.
   */
  private int mode; /* 0-空状态，1-缩放，2-手势方向 */
  private int lastDirection;
  private boolean enabled;
  private Timer repeatTimer;
  private GestureDetector gestureDetector;
  private PtzCommandListener listener;

  /**
   * Cancels any earlier timer first, so at most one repeat timer is alive; the task fires at once
   * and then every 500 ms until mode drops back to 0.
   */
  private void startRepeat() {
    stopRepeat();
    repeatTimer = new Timer();
    repeatTimer.schedule(new TimerTask() {
      @Override public void run() {
        // Locked like handleEvent, so no direction is resent after the stop command.
        synchronized (PtzGestureController.this) {
          if (listener == null) return;
          if (mode != 0) {
            listener.sendCommand(lastDirection, 40, -1);
          } else {
            stopRepeat();
          }
        }
      }
    }, 0, 500);
  }

  /**
   * Also called from inside the timer task; cancelling a java.util.Timer from its own task lets
   * the current run finish and stops later ones.
   */
  private void stopRepeat() {
    if (repeatTimer != null) {
      this.repeatTimer.cancel();
      this.repeatTimer = null;
    }
  }

  /**
   * Maps a vector to 0..360 degrees from the arcsine of one component over the length, adding an
   * offset chosen by quadrant. With onScroll's distances (previous minus current position),
   * x=0,y=10 gives 360, x=-10,y=0 gives 90, x=0,y=-10 gives 180 and x=10,y=0 gives 270.
   */
  public float calculateAngle(float x, float y) {
    double hypotenuse = Math.sqrt(x * x + y * y);
    if (y >= 0) {
      if (x >= 0) {
        return (float) (Math.round((float) Math.asin(y / hypotenuse) / Math.PI * 180) + 270);
      } else {
        return Math.round((float) Math.asin(Math.abs(x) / hypotenuse) / Math.PI * 180);
      }
    } else {
      if (x >= 0) {
        return (float) (Math.round((float) Math.asin(x / hypotenuse) / Math.PI * 180) + 180);
      } else {
        return Math.round((float) Math.asin(Math.abs(y) / hypotenuse) / Math.PI * 180) + 90;
      }
    }
  }

  /**
   * Returns false and does nothing without a listener or while disabled; onTouch ignores the
   * result either way.
   */
  public synchronized boolean handleEvent(MotionEvent event) {
    if (listener == null || !enabled) return false;

    if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
      if (mode == 2) {
        Log.i("PTZControl", "onTouchEvent[方向结束]");
        listener.sendCommand(0, 0, 0);
      } else if (mode == 1) {
        listener.sendCommand(0, 0, 0);
        Log.i("PTZControl", "onTouchEvent[缩放结束]");
      }
      // Clearing lastDirection lets the next drag send even the same direction again, since
      // onScroll skips repeats.
      lastDirection = 0;
      mode = 0;
      stopRepeat();
    }

    return true;
  }

  @Override public boolean onDown(MotionEvent e) {
    Log.i("PTZControl", "onDown");
    mode = 0;
    return false;
  }

  @Override public void onShowPress(MotionEvent e) {
    Log.i("PTZControl", "onShowPress");
  }

  @Override public boolean onSingleTapUp(MotionEvent e) {
    Log.i("PTZControl", "onSingleTapUp");
    return false;
  }

  @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    if (listener != null && enabled && e1.getPointerCount() == 1 && e2.getPointerCount() == 1 && mode != 1) {
      // Mode becomes 2 even for moves too small to act on, so a lift after them still sends the
      // stop command.
      mode = 2;
      float angle = calculateAngle(distanceX, distanceY);
      // Example: distances 4 and 5 sum to 9, under 10, so no direction is chosen for this step.
      if ((Math.abs(distanceX) + Math.abs(distanceY)) < 10) {
        return true;
      }
      int direction;
      Log.i("PTZControl", "onScroll: x:" + distanceX + ", y:" + distanceY + ", angle:" + angle);
      // Quarter-circle buckets centred on 0, 90, 180 and 270 degrees; exactly 45 falls to 5 and
      // exactly 135 to 1.
      if (angle <= 45 || angle >= 315) {
        direction = 5;
      } else if (angle < 135) {
        direction = 3;
      } else if (angle < 225) {
        direction = 1;
      } else if (angle < 315) {
        direction = 7;
      } else {
        direction = 0;
      }
      if (lastDirection != direction) /* 发送方向时，若与上条命令相同，则不发送 */ {
        listener.sendCommand(direction, 40, -1);
        lastDirection = direction;
        // Restarting the timer makes the 500 ms repeats carry the new direction.
        startRepeat();
        Log.i("PTZControl", "SendCmd, " + direction);
      }
    }
    return false;
  }

  @Override public void onLongPress(MotionEvent e) {

  }

  @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    return false;
  }

  /**
   * The detector is created on the first touch because it needs the view's context; its result,
   * not handleEvent's, is returned.
   */
  @Override public boolean onTouch(View v, MotionEvent event) {
    if (gestureDetector == null) {
      gestureDetector = new GestureDetector(v.getContext(), this);
    }
    handleEvent(event);
    return gestureDetector.onTouchEvent(event);
  }
}
