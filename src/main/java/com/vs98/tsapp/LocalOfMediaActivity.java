/*
 * Hosts the local media screen with a video page and a picture page, keeping a FragmentTabHost, a
 * ViewPager and two header text tabs in step. The video fragment sits at position 0 and the
 * picture fragment at 1, matching the tab indices. Page swipes set the tab, tab changes set the
 * page and recolour the header tabs, and header taps set the page. The right header view toggles
 * selection mode on the current page, refusing when its table has no rows. In selection mode the
 * left view deletes instead of going back, with isDeleteMode recording which; deletion asks for
 * confirmation, removes the selected records, ends selection mode and re-queries the list.
 */
package com.vs98.tsapp;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.vs98.tsapp.fragment.MyFragmentAdapter;

import java.util.ArrayList;
import java.util.List;

public class LocalOfMediaActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, TabHost.OnTabChangeListener {

    private FragmentTabHost tabHost;
    private LayoutInflater inflater;
    private FragmentLocalPicture pictureFragment;
    private FragmentLocalVideo videoFragment;
    private ViewPager viewPager;
    private TextView rightView, videoTab, picTab;
    private TextView leftView;
    /**
     * True while the left header view acts as delete instead of back; it decides what a tap on
     * medie_leftView does.
     */
    private boolean isDeleteMode;

    private Class[] fragmentClasses = {FragmentLocalVideo.class, FragmentLocalPicture.class};

    /**
     * The order gives video tab index 0 and picture tab index 1, which must match the fragments
     * list built in initPager.
     */
    private int[] tabTitles = {R.string.video, R.string.picture,};

    private List<Fragment> fragments = new ArrayList<>();


    //  获得标签图标文字的视图
    private View createTabView(int position) {
        // The indicator is hidden; the visible switches are the media_video and media_pic header
        // views, and the tab host only tracks which index is current.
        View view = inflater.inflate(R.layout.tab_content, null);
        view.setVisibility(View.GONE);
        TextView tv = (TextView) view.findViewById(R.id.tab_textview);
        tv.setText(tabTitles[position]);
        return view;
    }

    private void initViews() {
        viewPager = (ViewPager) findViewById(R.id.local_pager);
        rightView = (TextView) findViewById(R.id.medie_rightView);
        leftView = (TextView) findViewById(R.id.medie_leftView);
        videoTab = (TextView) findViewById(R.id.media_video);
        picTab = (TextView) findViewById(R.id.media_pic);
        videoTab.setOnClickListener(this);
        picTab.setOnClickListener(this);
        rightView.setText(R.string.choose);
        rightView.setBackgroundColor(Color.parseColor("#00000000"));
        leftView.setBackgroundResource(R.drawable.ic_chevron_left_black_24dp);
        rightView.setOnClickListener(this);
        leftView.setOnClickListener(this);
        inflater = LayoutInflater.from(this);
        viewPager.addOnPageChangeListener(this);
        tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // The tab host is set up on the pager's container id, so tab switches and pager pages
        // share one index space.
        tabHost.setup(this, getSupportFragmentManager(), R.id.local_pager);
        tabHost.setOnTabChangedListener(this);


        for (int i = 0, len = tabTitles.length; i < len; i++) {

            // Each tab spec is identified by its title string, so the two titles must differ.
            TabHost.TabSpec tabSpec = tabHost.newTabSpec(getResources().getString(tabTitles[i]))
                    .setIndicator(createTabView(i));
            // As on the main screen: the pager shows the page's fragment, the tab host gets an
            // empty one.
            tabHost.addTab(tabSpec, Fragment.class, null);
            tabHost.setTag(i);
            tabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.selector_tab_background_choosed);

        }
    }

    private void initPager() {
        pictureFragment = new FragmentLocalPicture();
        videoFragment = new FragmentLocalVideo();
        fragments.add(videoFragment);
        fragments.add(pictureFragment);
        // The toggle and delete code uses these fragment instances.
        viewPager.setAdapter(new MyFragmentAdapter(getSupportFragmentManager(), fragments));
        // Removes the default dividers between the hidden tab indicators.
        tabHost.getTabWidget().setDividerDrawable(null);
    }

    public void toggleSelection() {   //打开或关闭  选择模式
        // Index 1 is the picture page and 0 the video page, following tabTitles and the fragments
        // list.
        int tabposition = tabHost.getCurrentTab();
        if (tabposition == 1) {
            if (pictureFragment != null) {
                // The adapter flag picks the direction: entering shows cancel on the right and a
                // transparent delete label on the left; leaving restores choose and the back
                // arrow.
                if (!pictureFragment.pictureAdapter.multiSelect) {
                    pictureFragment.pictureAdapter.setMultiSelect(true);
                    rightView.setText(R.string.cancel);
                    //选择状态下 左侧视图为删除
                    leftView.setText(R.string.del);
                    leftView.setBackgroundColor(Color.parseColor("#00000000"));
                } else {
                    pictureFragment.pictureAdapter.setMultiSelect(false);
                    rightView.setText(R.string.choose);
                    leftView.setText("");
                    leftView.setBackgroundResource(R.drawable.ic_chevron_left_black_24dp);
                }
                // isDeleteMode takes the inverse of isSelecting before it is flipped; for example,
                // isSelecting false makes isDeleteMode true, turning the left view into delete.
                isDeleteMode = !pictureFragment.isSelecting;
                pictureFragment.isSelecting = !pictureFragment.isSelecting;
                //选择状态同时调用清除选择的内容 全部置反
                pictureFragment.clearSelection();
            }
        } else if (tabposition == 0) {
            if (videoFragment != null) {
                // Same switch for the video page, driven by its adapter's selectMode; it needs the
                // fragment to have created videoAdapter in loadData.
                if (!videoFragment.videoAdapter.selectMode) {
                    videoFragment.videoAdapter.setSelectMode(true);
                    rightView.setText(R.string.cancel);
                    //选择状态下 左侧视图为删除
                    leftView.setText(R.string.del);
                    leftView.setBackgroundColor(Color.parseColor("#00000000"));
                } else {
                    videoFragment.videoAdapter.setSelectMode(false);
                    rightView.setText(R.string.choose);
                    leftView.setText("");
                    leftView.setBackgroundResource(R.drawable.ic_chevron_left_black_24dp);
                }
                isDeleteMode = !videoFragment.isSelecting;
                videoFragment.isSelecting = !videoFragment.isSelecting;
                //选择状态同时调用清除选择的内容 全部置反
                videoFragment.clearSelection();
            }

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.medie_rightView:
                //没有数据时不进入选择模式
                int currentTab = tabHost.getCurrentTab();
                // For each tab, a null or empty query result means the table has no rows, and both
                // tabs show the same no_pic toast before returning.
                if (currentTab == 1) {
                    if (pictureFragment != null) {
                        if (pictureFragment.queryDates("com_vs98_tsapp_db_Pcture") == null || pictureFragment.queryDates("com_vs98_tsapp_db_Pcture").size() == 0) {

                            ToastUtils.showShort(R.string.no_pic);
                            return;
                        }
                    }
                } else if (currentTab == 0) {
                    if (videoFragment != null) {
                        if (videoFragment.queryDates("com_vs98_tsapp_db_VideoModel") == null || videoFragment.queryDates("com_vs98_tsapp_db_VideoModel").size() == 0) {
                            ToastUtils.showShort(R.string.no_pic);
                            return;
                        }
                    }
                }
                toggleSelection();
                break;
            case R.id.medie_leftView:
                //非删除模式时左侧视图为返回键   删除模式时为删除已选中的
                if (!isDeleteMode) {
                    finish();
                } else {
                    //没有图片被选中完全不进行操作
                    final int tab = tabHost.getCurrentTab();
                    if (tab == 1) {
                        if (pictureFragment != null) {
                            // A null or empty selection returns before the dialog is shown.
                            if (pictureFragment.selectedPaths == null || pictureFragment.selectedPaths.size() == 0) {
                                ToastUtils.showShort(R.string.no_choose);
                                return;
                            }
                        }
                    } else if (tab == 0) {
                        if (videoFragment != null) {
                            if (videoFragment.selectedPaths == null || videoFragment.selectedPaths.size() == 0) {
                                ToastUtils.showShort(R.string.no_choose);
                                return;
                            }

                        }
                    }
                    //弹出对话框
                    new AlertDialog.Builder(this).setTitle(R.string.prompt).setMessage(R.string.really_delete)
                            .setNegativeButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Deletion by the path column comes before toggleSelection,
                                    // because toggling calls clearSelection, which would empty
                                    // selectedPaths first; the list is then re-queried so removed
                                    // items disappear.
                                    if (tab == 1) {
                                        if (pictureFragment != null) {
                                            pictureFragment.deleteSelected("FilePath");
                                            toggleSelection(); //删除后即刻让编辑状态失效
                                            pictureFragment.pictureAdapter.setDates(pictureFragment.queryDates("com_vs98_tsapp_db_Pcture"));
                                            pictureFragment.pictureAdapter.notifyDataSetChanged();

                                        }
                                    } else if (tab == 0) {
                                        if (videoFragment != null) {
                                            videoFragment.deleteSelected("VideoPath");
                                            toggleSelection(); //删除后即刻让编辑状态失效
                                            videoFragment.videoAdapter.setDates(videoFragment.queryDates("com_vs98_tsapp_db_VideoModel"));
                                            videoFragment.videoAdapter.notifyDataSetChanged();

                                        }
                                    }
                                    // Reset after deleting so the next tap on the left view goes
                                    // back.
                                    isDeleteMode = false;
                                }
                            }).setPositiveButton(R.string.no, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining also leaves selection mode, so the chosen items are not
                            // kept for a later delete.
                            toggleSelection();
                            isDeleteMode = false;
                        }
                    }).show();


                }
                break;
            case R.id.media_video:
            case R.id.media_pic:
                // The shared layout's tags follow the album tab's page order (pictures first);
                // here the videos come first.
                viewPager.setCurrentItem(v.getId() == R.id.media_video ? 0 : 1);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.local_of_media);
        // initViews must run first, because initPager reads the tab host's widget and the pager it
        // finds.
        initViews();
        initPager();
    }


    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        //通过ViewPager的页面改变得到TabWidget的焦点状态
        TabWidget widget = tabHost.getTabWidget();
        int oldFocusability = widget.getDescendantFocusability();
        widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // This fires onTabChanged, which sets the pager to the position it already shows, so the
        // two listeners do not keep triggering each other.
        tabHost.setCurrentTab(position);
        widget.setDescendantFocusability(oldFocusability);
    }

    @Override
    public void onTabChanged(String tabId) {
        // The current tab index is used instead of tabId, since indices line up with pager
        // positions.
        int position = tabHost.getCurrentTab();
        viewPager.setCurrentItem(position);
        // The selected header tab gets the main colour on a white drawable, and the other gets
        // white text on a dark drawable.
        if (position == 0) {


            videoTab.setTextColor(ContextCompat.getColor(this, R.color.app_main_bg));
            videoTab.setBackgroundResource(R.drawable.tab_item_bg_white_video);
            picTab.setTextColor(Color.WHITE);
            picTab.setBackgroundResource(R.drawable.tab_item_bg_black_pic);


        } else if (position == 1) {

            videoTab.setTextColor(Color.WHITE);
            videoTab.setBackgroundResource(R.drawable.tab_item_bg_black_video);
            picTab.setTextColor(ContextCompat.getColor(this, R.color.app_main_bg));
            picTab.setBackgroundResource(R.drawable.tab_item_bg_white_pic);

        }
        //当切换时 若另一页为选择状态则切换为未选择状态
        if (position == 0) {
            // Reaching the video page turns off multi-select on the picture page, restores the
            // header labels and clears its selection.
            if (pictureFragment != null) {
                if (pictureFragment.pictureAdapter.multiSelect) {
                    pictureFragment.pictureAdapter.setMultiSelect(false);
                    rightView.setText(R.string.choose);
                    leftView.setText("");
                    leftView.setBackgroundResource(R.drawable.ic_chevron_left_black_24dp);
                }
                // The left view reverts to back in both branches, even if the page being left was
                // not in selection mode.
                isDeleteMode = false;
                pictureFragment.clearSelection();

            }
        } else if (position == 1) {
            // Reaching the picture page does the same for the video page; this needs videoAdapter
            // to exist, which loadData provides.
            if (videoFragment != null) {
                if (videoFragment.videoAdapter.selectMode) {
                    videoFragment.videoAdapter.setSelectMode(false);
                    rightView.setText(R.string.choose);
                    leftView.setText("");
                    leftView.setBackgroundResource(R.drawable.ic_chevron_left_black_24dp);
                }
                isDeleteMode = false;
                videoFragment.clearSelection();
            }


        }

    }
}
