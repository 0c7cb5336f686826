/*
 * Pan/tilt/zoom control panel that turns user input into sendCommand calls on a listener set with
 * setControlListener. It inflates a layout of eight preset buttons plus aperture, zoom and focus
 * buttons. A preset click sends command 0x23 with the preset number from the button's String tag;
 * a long press sends 0x21 and shows a confirmation toast. Holding a lens button sends its
 * Integer-tag command at once and then every 500 ms from a Timer; lifting the finger or a
 * cancelled touch sends command 0 and stops the repeat. setDevType switches the panel between a
 * compact layout with margins and the layout's original params. While no listener is set, no
 * commands are sent.
 */
package com.vs98.tsapp.others;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.blankj.utilcode.util.ToastUtils;
import com.vs98.tsapp.R;
import com.vs98.tsapp.widget.PtzGestureController;

import java.util.Timer;
import java.util.TimerTask;

public class PTZview extends LinearLayout implements View.OnClickListener,
        View.OnLongClickListener, View.OnTouchListener {
    Button preset1Button;
    Button preset2Button;
    Button preset3Button;
    Button preset4Button;
    Button preset5Button;
    Button preset6Button;
    Button preset7Button;
    Button preset8Button;
    Button apertureReduButton;
    Button apertureAddButton;
    Button zoomReduButton;
    Button zoomButton;
    Button zoomAddButton;
    Button reduceButton;
    Button focusReduButton;
    Button focusAddButton;
    LinearLayout zoomSection;
    LinearLayout focusingSection;
    RelativeLayout parentSection;
    ViewGroup.LayoutParams parentLayoutParams;
    ViewGroup.LayoutParams zoomLayoutParams;
    /**
     * Non-null only while a lens button is held; each startRepeat replaces it.
     */
    private Timer repeatTimer;
    private PtzGestureController.PtzCommandListener controlListener;
    /**
     * Rewritten on every touch event and read by the repeat task, so the repeat always sends the
     * command of the button touched last.
     */
    private int currentCommand;
    int devType;

    public PTZview(Context context) {
        super(context);
        initViews(context);
    }

    public PTZview(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public PTZview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }


    /**
     * Nulling the field makes a second call, or a call with no timer, do nothing.
     */
    private void stopRepeat() {
        if (repeatTimer != null) {
            repeatTimer.cancel();
            repeatTimer = null;
        }
    }

    // Resends the current command every 500 ms while a button is held
    private void startRepeat() {
        // Cancels any earlier timer, so only one repeat runs at a time.
        stopRepeat();
        repeatTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (controlListener != null) {
                    // Same arguments as the first send in onTouch, with 0x28 (40) as the second
                    // value.
                    controlListener.sendCommand(currentCommand, 0x28, 0);
                }
            }
        };
        // The delay is 0, so the task fires right away, in addition to the send onTouch has just
        // made; after that it fires every 500 ms.
        repeatTimer.schedule(task, 0, 500);
    }


    public void initViews(Context context) {
        View controlView = View.inflate(context, R.layout.activity_ptz, null);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        controlView.setLayoutParams(layoutParams);
        this.addView(controlView);

        preset1Button = (Button) controlView.findViewById(R.id.preset1);
        preset2Button = (Button) controlView.findViewById(R.id.preset2);
        preset3Button = (Button) controlView.findViewById(R.id.preset3);
        preset4Button = (Button) controlView.findViewById(R.id.preset4);
        preset5Button = (Button) controlView.findViewById(R.id.preset5);
        preset6Button = (Button) controlView.findViewById(R.id.preset6);
        preset7Button = (Button) controlView.findViewById(R.id.preset7);
        preset8Button = (Button) controlView.findViewById(R.id.preset8);

        focusingSection = (LinearLayout) controlView.findViewById(R.id.focusing_section);
        zoomSection = (LinearLayout) controlView.findViewById(R.id.zoom_section);

        parentSection = (RelativeLayout) controlView.findViewById(R.id.parent_section);

        // The original params are kept so setDevType can restore them for types 3 and up.
        zoomLayoutParams = zoomSection.getLayoutParams();
        parentLayoutParams = parentSection.getLayoutParams();


        apertureReduButton = (Button) controlView.findViewById(R.id.aperture_redu);
        apertureAddButton = (Button) controlView.findViewById(R.id.aperture_add);
        zoomReduButton = (Button) controlView.findViewById(R.id.zoom_redu);
        zoomButton = (Button) controlView.findViewById(R.id.zoom);
        zoomAddButton = (Button) controlView.findViewById(R.id.zoom_add);
        reduceButton = (Button) controlView.findViewById(R.id.reduce);
        focusReduButton = (Button) controlView.findViewById(R.id.focus_redu);
        focusAddButton = (Button) controlView.findViewById(R.id.focus_add);

        preset1Button.setOnClickListener(this);
        preset2Button.setOnClickListener(this);
        preset3Button.setOnClickListener(this);
        preset4Button.setOnClickListener(this);
        preset5Button.setOnClickListener(this);
        preset6Button.setOnClickListener(this);
        preset7Button.setOnClickListener(this);
        preset8Button.setOnClickListener(this);

        preset1Button.setOnLongClickListener(this);
        preset2Button.setOnLongClickListener(this);
        preset3Button.setOnLongClickListener(this);
        preset4Button.setOnLongClickListener(this);
        preset5Button.setOnLongClickListener(this);
        preset6Button.setOnLongClickListener(this);
        preset7Button.setOnLongClickListener(this);
        preset8Button.setOnLongClickListener(this);

        apertureReduButton.setOnTouchListener(this);
        // The lens buttons carry Integer tags, which onTouch unboxes as command codes.
        // reduceButton and zoomReduButton both use 0x0f, and zoomButton and zoomAddButton both use
        // 0x0e, so each pair sends the same command. The preset tags come from the layout as
        // Strings.
        apertureReduButton.setTag(13);
        apertureAddButton.setOnTouchListener(this);
        apertureAddButton.setTag(0x0c);
        reduceButton.setOnTouchListener(this);
        reduceButton.setTag(0xf);
        zoomReduButton.setTag(0x0f);
        zoomReduButton.setOnTouchListener(this);
        zoomAddButton.setOnTouchListener(this);
        zoomAddButton.setTag(0x0e);
        zoomButton.setOnTouchListener(this);
        zoomButton.setTag(0x0e);
        focusReduButton.setOnTouchListener(this);
        focusReduButton.setTag(0x11);
        focusAddButton.setOnTouchListener(this);
        focusAddButton.setTag(0x10);

    }

    public void setControlListener(PtzGestureController.PtzCommandListener controlListener) {
        this.controlListener = controlListener;
    }


    @Override
    public void onClick(View v) {
        int presetPosition = 0;
        switch (v.getId()) {
            case R.id.preset1:
            case R.id.preset2:
            case R.id.preset3:
            case R.id.preset4:
            case R.id.preset5:
            case R.id.preset6:
            case R.id.preset7:
            case R.id.preset8:
                Log.e("PTZview", "onClickonClick: ");
                // For example, tag "3" leads to sendCommand(0x23, 3, 0).
                presetPosition = Integer.parseInt((String) v.getTag());
                if (controlListener != null) {
                    controlListener.sendCommand(0x23, presetPosition, 0);
                }
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        int presetPosition = 0;
        switch (v.getId()) {
            case R.id.preset1:
            case R.id.preset2:
            case R.id.preset3:
            case R.id.preset4:
            case R.id.preset5:
            case R.id.preset6:
            case R.id.preset7:
            case R.id.preset8:
                presetPosition = Integer.parseInt((String) v.getTag());
                if (controlListener != null) {
                    controlListener.sendCommand(0x21, presetPosition, 0);
                    // The toast appears only when a listener exists to receive the command.
                    ToastUtils.showShort(R.string.set_ok);
                }
                break;
        }
        // Returning true consumes the long press, so the button does not also report a click and
        // send 0x23.
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        // Read before the action check, so MOVE events also refresh currentCommand.
        currentCommand = (int) v.getTag();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                Log.e("PTZview", "onTouch: ACTION_DOWN");
                if (controlListener != null) {
                    controlListener.sendCommand(currentCommand, 0x28, 0);
                    startRepeat();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                Log.e("PTZview", "onTouch: ACTION_UP");
                if (controlListener != null) {
                    // A cancelled touch stops like a lift.
                    controlListener.sendCommand(0x0, 0, 0);
                    stopRepeat();
                }
                break;
        }
        // Returning false lets the Button's own touch handling, such as its pressed state, still
        // run.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consuming every touch that reaches the panel itself stops it from passing to views
        // behind the panel.
        return true;
    }

    public void setDevType(int devType) {
        this.devType = devType;
        Log.e("PTZview", "setDevType: ---------" + devType);
        // Types below 3 get new MATCH_PARENT by WRAP_CONTENT params with 20 dp margins and 5 dp
        // padding. Types 3 and up show the zoom and focus sections and restore the params saved in
        // initViews.
        if (devType < 3) {
            ViewGroup.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ((RelativeLayout.LayoutParams) layoutParams).setMargins(
                    com.blankj.utilcode.util.SizeUtils.dp2px(20.0F),
                    com.blankj.utilcode.util.SizeUtils.dp2px(20.0F),
                    com.blankj.utilcode.util.SizeUtils.dp2px(20.0F),
                    com.blankj.utilcode.util.SizeUtils.dp2px(20.0F)
            );
            parentSection.setLayoutParams(layoutParams);
            parentSection.setPadding(com.blankj.utilcode.util.SizeUtils.dp2px(5.0F),
                    com.blankj.utilcode.util.SizeUtils.dp2px(5.0F),
                    com.blankj.utilcode.util.SizeUtils.dp2px(5.0F),
                    com.blankj.utilcode.util.SizeUtils.dp2px(5.0F)
            );
        } else {
            zoomSection.setVisibility(VISIBLE);
            focusingSection.setVisibility(VISIBLE);
            parentSection.setLayoutParams(parentLayoutParams);
        }
        // postInvalidate may be called from any thread; it only schedules a redraw.
        postInvalidate();
    }
}
