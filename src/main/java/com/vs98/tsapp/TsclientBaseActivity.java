/*
 * Base for the app's screens: onCreate colours the status bar, sets the subclass layout, adds a
 * shared title bar, then calls initViews, initListeners and initData in that order. Each instance
 * registers a weak reference in MyAppLication.activityRefs, which finishAll walks to close every
 * screen still alive. Title bar getters and setters work only after initTitleBar has run, that is
 * from the init hooks onward.
 */
package com.vs98.tsapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vs98.tsapp.util.StatusBarHelper;
import com.vs98.tsapp.others.MyAppLication;

import java.lang.ref.WeakReference;

public abstract class TsclientBaseActivity extends Activity {
    private ImageView leftImageView;
    private ImageView rightImageView;
    private TextView titleText;
    private View titleBarView;

    public abstract int getLayoutId();

    public abstract void initViews();

    public abstract void initListeners();

    public abstract void initData();

    private void initTitleBar() {
        // Registering here lists every subclass instance; weak references let finished screens be
        // garbage-collected.
        MyAppLication.activityRefs.add(new WeakReference<Activity>(this));
        titleBarView = View.inflate(this, R.layout.tsclient_title, null);
        leftImageView = (ImageView) titleBarView.findViewById(R.id.tsclient_left_img);
        rightImageView = (ImageView) titleBarView.findViewById(R.id.tsclient_right_img);
        titleText = (TextView) titleBarView.findViewById(R.id.tsclient_middle_text);
        leftImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        rightImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishAll();
            }
        });
        // addContentView places the title bar on top of the layout already set rather than inside
        // it.
        addContentView(titleBarView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setRightImageResource(int resId) {
        rightImageView.setImageResource(resId);
    }

    public void setTitleText(int resId) {
        titleText.setText(getResources().getString(resId));
    }

    /**
     * Unchecked cast to the caller's type; a mismatch surfaces as ClassCastException where the
     * result is assigned.
     */
    public <T extends View> T findView(int id) {
        return (T) findViewById(id);
    }

    public ImageView getLeftImageView() {
        return leftImageView;
    }

    public ImageView getRightImageView() {
        return rightImageView;
    }

    public TextView getTitleView() {
        return titleText;
    }

    public View getTitleBarView() {
        return titleBarView;
    }

    /**
     * Finishes each registered activity still alive, skipping collected ones, then empties the
     * list so later screens start a fresh registry.
     */
    public void finishAll() {
        for (WeakReference<Activity> weakReference : MyAppLication.activityRefs) {
            Activity finishActivity = weakReference.get();
            if (finishActivity != null) {
                finishActivity.finish();
                overridePendingTransition(R.anim.ac_de_in, R.anim.ac_de_out);
            }
        }
        MyAppLication.activityRefs.clear();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarHelper.setStatusBarColor(this, R.color.app_main_bg);
        setContentView(getLayoutId());
        // The title bar must exist before the hooks, since subclasses such as SSIDActivity call
        // setTitleText in initListeners.
        initTitleBar();
        initViews();
        initListeners();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
