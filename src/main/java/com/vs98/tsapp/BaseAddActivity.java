/*
 * Base for activities that carry the tsapp title bar. onCreate sets the layout from getLayoutId,
 * registers a weak reference in MyAppLication.activityRefs, adds the title bar above the content,
 * and then calls initViews and initData, so subclasses can already use titleBar in both. finishAll
 * closes every registered activity that is still alive, and closeActivity closes only this one;
 * each removes the matching list entries.
 */
package com.vs98.tsapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.vs98.tsapp.util.ActivityUtils;
import com.vs98.tsapp.util.StatusBarHelper;
import com.vs98.tsapp.others.MyAppLication;
import com.vs98.tsapp.others.TsappTitle;

import java.lang.ref.WeakReference;
import java.util.Iterator;

public abstract class BaseAddActivity extends Activity implements View.OnClickListener, TsappTitle.TitleListener {

    public TsappTitle titleBar;
    public View titleView;

    private void initTitleBar() {
        titleView = View.inflate(this, R.layout.tsapp_title, null);
        // The title view is laid over the content set by setContentView at full width and its own
        // height, and its events go to this activity through setListener.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleBar = (TsappTitle) titleView.findViewById(R.id.tsapp_title);
        addContentView(titleView, lp);
        ActivityUtils.setupWindow(this);
        titleBar.setListener(this);
    }

    public abstract int getLayoutId();
    public abstract void initViews();
    public abstract void initData();

    public void finishAll() {
        // Entries whose activity has already been collected return null and are skipped. The list
        // is emptied after the loop, so later calls start from scratch.
        for (WeakReference<Activity> activityRef : MyAppLication.activityRefs) {
            Activity activity = activityRef.get();
            if (activity != null) {
                activity.finish();
                overridePendingTransition(R.anim.ac_de_in, R.anim.ac_de_out);
            }
        }
        MyAppLication.activityRefs.clear();
    }

    public void closeActivity() {
        this.finish();
        // The list holds WeakReference wrappers, so the entry is the one that refers to this.
        for (Iterator<WeakReference<Activity>> i = MyAppLication.activityRefs.iterator(); i.hasNext();) {
            if (i.next().get() == this) {
                i.remove();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarHelper.setStatusBarColor(this, R.color.app_main_bg);
        setContentView(getLayoutId());
        ActivityUtils.setupWindow(this);
        // The reference is registered before the title bar and the init methods run, so finishAll
        // and closeActivity can find this activity from then on.
        MyAppLication.activityRefs.add(new WeakReference<>(this));
        initTitleBar();
        initViews();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
