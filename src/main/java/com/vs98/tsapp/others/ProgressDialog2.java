/*
 * Shows a non-cancelable progress dialog with a status line, and closes it after a given delay.
 * Each show call restarts a delayed message whose what is 1, and the Handler turns that message
 * into dismiss. The message methods show the dialog first and then put the resource text into the
 * status line.
 */
package com.vs98.tsapp.others;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.vs98.tsapp.R;

public class ProgressDialog2 {
    private AlertDialog.Builder builder;
    private AlertDialog dialog;
    private TextView stateText;
    private Context context;
    /**
     * A Handler built with no Looper argument binds to the thread that constructs this object, so
     * the delayed close runs on that thread.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    dismiss();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * The dialog is built once here and cannot be closed by back or by an outside touch. stateText
     * is kept so that each show can change its text.
     */
    public  ProgressDialog2(Context context) {
        this.context = context;
        builder = new AlertDialog.Builder(context, R.style.dialog);
        //获得progressbar,有菊花
        View layout = LayoutInflater.from(context).inflate(R.layout.rogressbar_layout, null, true);
        stateText = (TextView) layout.findViewById(R.id.stateInfo);
        //添加到builder中
        builder.setCancelable(false);
        builder.setView(layout);
        dialog = builder.create();                      //创建dialog
        dialog.setCanceledOnTouchOutside(false);
    }
        //隐藏对话框
    public  void dismiss(){
        // Dismissing is a no-op when the dialog is already hidden, so the timed close and a manual
        // call can both run without harm.
        if(dialog!=null&&dialog.isShowing()){
            dialog.dismiss();
        }
    }

    /**
     * time is the delay in milliseconds before the automatic close. For example, showFor(2000) and
     * then showFor(5000) a second later closes the dialog five seconds after the second call.
     */
    public   void showFor(int time){
        if(dialog==null){
            dialog = builder.show();
        }
        if(!dialog.isShowing()){
            dialog.show();
        }
        // A close queued by an earlier call is replaced, so it cannot close this showing early.
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1,time );
    }

    public void showMessage(int msg,int time ){
        showFor(time);
        stateText.setText(context.getResources().getString(msg));
    }

    public void showShortMessage(int msg){
        showFor(2000);
        stateText.setText(context.getResources().getString(msg));
    }

    /**
     * Same as showShortMessage, so the text stays up for two seconds.
     */
    public void showDefaultMessage(int msg){
        showShortMessage(msg);
    }
}
