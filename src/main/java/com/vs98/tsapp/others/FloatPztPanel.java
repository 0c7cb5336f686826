/*
 * Shows four direction buttons over a video view and drives a pan/tilt device through
 * NetDevManager. Each click reads the button's String tag as a direction from 1 to 4, sends the
 * matching move command, then schedules a stop command 500 ms later. The device id comes from
 * setDevID, and until that is called every command carries a null id.
 */
package com.vs98.tsapp.others;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vs98.tsapp.R;
import com.vs98.tsapp.manager.NetDevManager;

import java.util.Timer;
import java.util.TimerTask;

public class FloatPztPanel extends RelativeLayout implements View.OnClickListener{

    private TextView topButton;
    private TextView leftButton;
    private TextView rightButton;
    private TextView downButton;

    private Timer timer;
    private String devId;

    public FloatPztPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews(context);
    }

    public FloatPztPanel(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);

        initViews(context);
    }

    // Sends a stop command 500 ms after a move command
    private void scheduleStop() {
        // The local copy lets each task cancel the exact Timer that ran it, even after a later
        // press has replaced the field.
        final Timer stopTimer = timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                NetDevManager.getInstance().sendPtzCmd(devId, 0, (byte) 0, 0);
                stopTimer.cancel();
            }
        };
        // A new Timer is made on each press and ends its thread once its stop is sent, so quick
        // presses each get their own stop, 500 ms after that press.
        timer.schedule(timerTask, 500);
    }

    /**
     * Maps a direction to a command code; for example tag "2" gives 2, then cmd 1. Any value
     * outside 1 to 4 leaves cmd at 0, the same code that scheduleStop sends.
     */
    private void sendMove(int to) {
        int cmd = 0;
        switch (to) {
            case 1:
                cmd = 5;
                break;
            case 2:
                cmd = 1;
                break;
            case 3:
                cmd = 3;
                break;
            case 4:
                cmd = 7;
                break;
        }
        // The byte argument is 40 here and 0 in the stop command that follows.
        NetDevManager.getInstance().sendPtzCmd(devId, cmd, (byte) 40, 0);
    }


    private void initViews(Context context) {
        // Inflating with a null root means the layout root's own layout params are not applied;
        // the view is added as a plain child at the end.
        View view = View.inflate(context, R.layout.float_pzt_panel, null);

        topButton = (TextView) view.findViewById(R.id.ptzTop);
        leftButton = (TextView) view.findViewById(R.id.ptzLeft);
        rightButton = (TextView) view.findViewById(R.id.ptzRight);
        downButton = (TextView) view.findViewById(R.id.ptzDown);

        topButton.setOnClickListener(this);
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        downButton.setOnClickListener(this);

        this.addView(view);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ptzTop:
            case R.id.ptzDown:
            case R.id.ptzRight:
            case R.id.ptzLeft:
                // The tag must be a String holding an integer; a missing or non-numeric tag throws
                // NumberFormatException.
                int to = Integer.parseInt((String) v.getTag());
                sendMove(to);
                // The move is sent first, so the delayed stop always follows it.
                scheduleStop();
                break;
        }
    }

    public void setDevID(String devID) {
        this.devId = devID;
    }
}
