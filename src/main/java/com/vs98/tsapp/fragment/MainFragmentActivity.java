/*
 * Main screen: three pages, OneFragment, Fragment3 and Fragment4, in a NoScrollViewPager, with a
 * FragmentTabHost bar kept on the same index. onCreate builds the tabs first, because
 * initFragments needs the pager and tab host they set up, and then asks for runtime permissions.
 * Media directories are created once the permissions are held. The first resume skips the
 * permission check; later resumes repeat it and show a PermissionDialog once a request has been
 * denied. Back must be pressed twice within two seconds to exit.
 */
package com.vs98.tsapp.fragment;

import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.vs98.tsapp.R;
import com.vs98.tsapp.util.AppUtils;
import com.vs98.tsapp.util.StatusBarHelper;
import com.vs98.tsapp.util.PermissionUtil;
import com.vs98.tsapp.others.NoScrollViewPager;
import com.vs98.tsapp.others.PermissionDialog;

import java.util.ArrayList;
import java.util.List;

public class MainFragmentActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, TabHost.OnTabChangeListener {
    private static final String TAG = MainFragmentActivity.class.getSimpleName();
    /**
     * Requested together with request code 0, which is the only code onRequestPermissionsResult
     * handles.
     */
    public static String[] PERMISSIONS = {
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE",

            "android.permission.RECORD_AUDIO",

            "android.permission.ACCESS_FINE_LOCATION",

            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_WIFI_STATE",
            "android.permission.READ_PHONE_STATE",
            "android.permission.CAMERA",


    };
    private FragmentTabHost tabHost;
    private LayoutInflater inflater;
    private Class[] fragmentClasses = {OneFragment.class, Fragment3.class, Fragment4.class};
    /**
     * Indexed by tab position, so tabIcons, tabTitles and the fragments list must stay in the same
     * order.
     */
    private int[] tabIcons = {R.drawable.tab_home_btn, R.drawable.tal_album_selector,
            R.drawable.tab_setting_selector};
    private int[] tabTitles = {R.string.camera, R.string.album, R.string.settings};
    private NoScrollViewPager pager;
    /**
     * Starts at 0, so the first back press is always more than two seconds after it and only shows
     * the toast.
     */
    private long lastBackPressTime;
    private List<Fragment> fragments = new ArrayList<>();
    OneFragment oneFragment;
    Fragment3 fragment3;
    Fragment4 fragment4;
    private MyFragmentAdapter adapter;
    /**
     * Set once any request result is not fully granted; after that the checks show the
     * PermissionDialog instead of asking again.
     */
    private boolean permissionDenied;
    /**
     * True only after a permission result leads to createMediaDirs succeeding; while it is false,
     * the checks try to create the directories again.
     */
    private boolean permissionsGranted;

    private View createTabView(int i) {
        View tabItem = inflater.inflate(R.layout.tab_content, null);
        ImageView img = (ImageView) tabItem.findViewById(R.id.tab_imageview);
        TextView content = (TextView) tabItem.findViewById(R.id.tab_textview);
        img.setBackgroundResource(tabIcons[i]);
        content.setText(tabTitles[i]);
        return tabItem;
    }

    /**
     * Runs only from onCreate, while firstStart is still true. If the permissions are missing it
     * asks for them, or shows the dialog if they were denied before; if they are held, it creates
     * the media directories.
     */
    private void requestPermissionsIfNeeded() {
        if (firstStart) {
            if (!PermissionUtil.hasPermissions(this, PERMISSIONS)) {
                if (permissionDenied) {
                    PermissionDialog.getInstance().build(this, R.string.allow_sd_hint, 0).show();
                } else {
                    ActivityCompat.requestPermissions(this, PERMISSIONS, 0);
                }
            } else {
                if (!permissionsGranted)
                    createMediaDirs();
            }
        }
    }


    /**
     * Creates the directory for each MediaType value in declaration order, stops and returns false
     * at the first one AppUtils.createDir reports as failed, and returns true when all succeed.
     */
    private boolean createMediaDirs() {
        AppUtils.MediaType[] types = AppUtils.MediaType.values();
        for (AppUtils.MediaType type : types) {
            if (!AppUtils.createDir(AppUtils.getMediaDir(type)))
                return false;
        }
        return true;
    }

    private void initTabs() {
        pager = (NoScrollViewPager) findViewById(R.id.main_pager);
        pager.addOnPageChangeListener(this);
        inflater = LayoutInflater.from(this);

        tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // main_pager is the tab host's content container, the same view the pager adapter fills.
        tabHost.setup(this, getSupportFragmentManager(), R.id.main_pager);
        tabHost.setOnTabChangedListener(this);

        int count = tabTitles.length;
        for (int i = 0; i < count; i++) {
            TabHost.TabSpec tabSpec = tabHost.newTabSpec(getString(tabTitles[i]))
                    .setIndicator(createTabView(i));
            // The pager shows the tab's fragment, made once; the tab host, which makes a fragment of
            // the class it is given in its own container, gets an empty one.
            tabHost.addTab(tabSpec, Fragment.class, null);
            tabHost.setTag(i);
            tabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.selector_tab_background);
        }
    }

    private void initFragments() {
        oneFragment = new OneFragment();
        fragment3 = new Fragment3();
        fragment4 = new Fragment4();
        fragments.add(oneFragment);
        fragments.add(fragment3);
        fragments.add(fragment4);
        // The adapter holds these three instances, so each page keeps the same fragment for the
        // life of the activity.
        adapter = new MyFragmentAdapter(getSupportFragmentManager(), fragments);
        pager.setAdapter(adapter);
        tabHost.getTabWidget().setDividerDrawable(null); // 去除分割线
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarHelper.setStatusBarColor(this, R.color.app_main_bg);
        setContentView(R.layout.activity_main_fragment);
        initTabs();
        initFragments();
        requestPermissionsIfNeeded();
        // Only logs each key and value of the launch intent's extras.
        if (getIntent().getExtras() != null) {

            for (String key : getIntent().getExtras().keySet()) {
                Object value = getIntent().getExtras().get(key);
                Log.d(TAG, "Key: " + key + " Value: " + value);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // For example, a press at 10000 ms with the last press at 0 gives 10000 > 2000: a
            // toast is shown and 10000 is stored. A press at 11500 gives 1500, so the activity
            // finishes and the process exits. Returning true consumes the key either way.
            if (System.currentTimeMillis() - lastBackPressTime > 2 * 1000) {
                ToastUtils.showShort(R.string.again_according_to_the_exit);
                lastBackPressTime = System.currentTimeMillis();
            } else {
                finish();
                System.exit(0);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Descendant focus is blocked during setCurrentTab and then restored, so following the
        // pager does not move focus into the tab bar.
        TabWidget tabWidget = tabHost.getTabWidget();
        int oldFocusability = tabWidget.getDescendantFocusability();
        tabWidget.setDescendantFocusability(TabWidget.FOCUS_BLOCK_DESCENDANTS);
        tabHost.setCurrentTab(position);
        tabWidget.setDescendantFocusability(oldFocusability);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onTabChanged(String tabId) {
        int position = tabHost.getCurrentTab();
        pager.setCurrentItem(position);
        // After moving the pager, each tab label is recoloured: the selected index gets
        // app_main_bg and the others get grey.
        if (adapter != null)
            adapter.notifyDataSetChanged();
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(R.id.tab_textview);
            if (position == i) {
                tv.setTextColor(ContextCompat.getColor(this, R.color.app_main_bg));
            } else {
                tv.setTextColor(ContextCompat.getColor(this, R.color.grey));
            }
        }
    }

    /**
     * True until the end of the first onResume. The check in onCreate runs under it, and the first
     * onResume skips its own check, so launch makes a single request.
     */
    private boolean firstStart = true;


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Empty grantResults leave both flags unchanged. A result that is not fully granted sets
        // permissionDenied and skips directory creation.
        switch (requestCode) {
            case 0:
                if (grantResults.length > 0) {
                    if (!PermissionUtil.allGranted(grantResults)) {
                        permissionDenied = true;
                        return;
                    }
                    if (!permissionsGranted)
                        permissionsGranted = createMediaDirs();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        // From the second resume on, missing permissions are requested again, or the dialog is
        // shown after a denial. Once the permissions are held and permissionsGranted is still
        // false, the directories are created and the dialog is dismissed.
        if (!firstStart) {
            if (!PermissionUtil.hasPermissions(this, PERMISSIONS)) {
                if (permissionDenied) {
                    PermissionDialog.getInstance().build(this, R.string.permission_hint, 0).show();
                } else {
                    ActivityCompat.requestPermissions(this, PERMISSIONS, 0);
                }
            } else {
                if (!permissionsGranted) {
                    createMediaDirs();
                    PermissionDialog.getInstance().dismiss();
                }
            }
        }
        // Cleared after the first resume so later resumes handle the checks.
        firstStart = false;
        super.onResume();
    }
}
