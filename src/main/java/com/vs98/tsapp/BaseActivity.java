/*
 * Base for activities that supply setLayout and initViews. onCreate applies the theme stored under
 * "theme" in the "cons" preferences, with DialogTheme as the default, and colours the status bar.
 * It then calls setLayout and initViews in that order and adds the activity to the static
 * activities list, which onDestroy removes it from. Pressing back finishes the activity with the
 * exit animation.
 */
package com.vs98.tsapp;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;

import com.vs98.tsapp.util.StatusBarHelper;

import java.util.ArrayList;

public abstract class BaseActivity extends Activity {

    public static ArrayList<Activity> activities = new ArrayList<>();

    abstract void setLayout();
    abstract void initViews();

    public void finishWithAnimation() {
        finish();
        overridePendingTransition(R.anim.ac_de_in, R.anim.ac_de_out);
    }

    @Override
    public void onBackPressed() {
        finishWithAnimation();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sharef = getSharedPreferences("cons", MODE_PRIVATE);
        int theme_id = sharef.getInt("theme", R.style.DialogTheme);
        // setTheme runs before setLayout so that the content view is inflated with the chosen
        // theme.
        setTheme(theme_id);
        StatusBarHelper.setStatusBarColor(this, R.color.app_main_bg);
        setLayout();
        initViews();
        activities.add(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        activities.remove(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
}
