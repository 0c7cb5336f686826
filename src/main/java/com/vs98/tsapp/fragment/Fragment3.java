/*
 * Shows a pictures page and a videos page in a NoScrollViewPager, kept in step with a two-tab
 * FragmentTabHost whose own indicators are hidden. Two TextViews act as the visible tab buttons.
 * Choosing a tab moves the pager, and a page selection moves the tab host; the tab-change handler
 * restyles the buttons and turns off selection mode on the page being left. The right header text
 * toggles selection mode on the current page. In that mode the left header text asks, through a
 * dialog, to delete the selected items and then reloads that page's list.
 */
package com.vs98.tsapp.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.othershe.nicedialog.BaseNiceDialog;
import com.othershe.nicedialog.NiceDialog;
import com.othershe.nicedialog.ViewConvertListener;
import com.othershe.nicedialog.ViewHolder;
import com.vs98.tsapp.FragmentLocalPicture;
import com.vs98.tsapp.FragmentLocalVideo;
import com.vs98.tsapp.R;
import com.vs98.tsapp.others.NoScrollViewPager;

import java.util.ArrayList;
import java.util.List;

public class Fragment3 extends Fragment implements ViewPager.OnPageChangeListener
        , View.OnClickListener, TabHost.OnTabChangeListener {
    private static final String TAG = Fragment3.class.getSimpleName();
    /**
     * True while the current page is in selection mode; onClick shows the delete dialog only when
     * it is set. toggleEditMode sets it, and tab changes, the dialog buttons and onDestroyView
     * clear it.
     */
    private boolean editMode;
    private List<Fragment> fragments;

    /**
     * The child fragments are built here, not in onCreateView, so the same two instances outlive
     * view re-creation and each new pager adapter gets the same list.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initFragments();
    }

    private void initFragments() {
        // The list order fixes the page index: 0 is the picture fragment and 1 is the video
        // fragment. titleRes and the tab-index checks below rely on this order.
        fragments = new ArrayList<>();
        pictureFragment = new FragmentLocalPicture();
        videoFragment = new FragmentLocalVideo();
        fragments.add(pictureFragment);
        fragments.add(videoFragment);
    }

    private FragmentTabHost tabHost;
    private LayoutInflater inflater;
    private Class[] fragmentClasses = {FragmentLocalPicture.class, FragmentLocalVideo.class};
    private int[] titleRes = {R.string.picture, R.string.video};
    private NoScrollViewPager pager;
    private FragmentLocalPicture pictureFragment;
    private FragmentLocalVideo videoFragment;
    private TextView leftText;
    private TextView rightText;
    private TextView videoTab;
    private TextView picTab;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.local_of_media, null);
        initViews(rootView);
        // Uses the child fragment manager because the pages live inside this fragment, not
        // directly in the activity.
        pager.setAdapter(new MyFragmentAdapter(getChildFragmentManager(), fragments));
        tabHost.getTabWidget().setDividerDrawable(null); // 去除分割线
        Log.e(TAG, "onCreateView: ");
        return rootView;
    }

    private void initViews(View view) {
        pager = (NoScrollViewPager) view.findViewById(R.id.local_pager);
        // With only two pages, a limit of 1 keeps both page fragments and their views alive
        // whichever page is shown.
        pager.setOffscreenPageLimit(1);
        rightText = (TextView) view.findViewById(R.id.medie_rightView);
        leftText = (TextView) view.findViewById(R.id.medie_leftView);
        videoTab = (TextView) view.findViewById(R.id.media_video);
        picTab = (TextView) view.findViewById(R.id.media_pic);
        videoTab.setOnClickListener(this);
        picTab.setOnClickListener(this);
        rightText.setText(R.string.choose);
        rightText.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));
        rightText.setOnClickListener(this);
        leftText.setOnClickListener(this);
        // Must be set before the tab loop below, because createTabView inflates each indicator
        // with it.
        inflater = LayoutInflater.from(getContext());
        pager.addOnPageChangeListener(this);
        tabHost = (FragmentTabHost) view.findViewById(android.R.id.tabhost);
        // local_pager is given as the tab host's content container, the same view the pager
        // adapter fills.
        tabHost.setup(getContext(), getChildFragmentManager(), R.id.local_pager);
        tabHost.setOnTabChangedListener(this);

        int count = titleRes.length;
        for (int i = 0; i < count; i++) {
            TabHost.TabSpec tabSpec = tabHost.newTabSpec(getResources().getString(titleRes[i]))
                    .setIndicator(createTabView(i));
            // As on the main screen: the pager shows the page's fragment, the tab host gets an
            // empty one.
            tabHost.addTab(tabSpec, Fragment.class, null);
            tabHost.setTag(i);
            tabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.selector_tab_background_choosed);
        }
    }

    /**
     * Both children are taken out of selection mode and their selections are cleared, so a
     * re-created view starts in normal mode.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        editMode = false;
        if (pictureFragment != null) {
            pictureFragment.clearSelection();
            if (pictureFragment.pictureAdapter != null) {
                pictureFragment.pictureAdapter.setMultiSelect(false);
            }
        }
        if (videoFragment != null) {
            videoFragment.clearSelection();
            if (videoFragment.videoAdapter != null) {
                videoFragment.videoAdapter.setSelectMode(false);
            }
        }
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Each scroll callback re-checks the stored items of the page at position. It refreshes
        // that list or shows the page's empty placeholder, so the placeholder follows any change
        // made while the page was off screen.
        updateEmptyState(position);
    }

    @Override
    public void onPageSelected(int position) {
        // Only tabs 0 and 1 exist, so other positions are ignored. Descendant focus is blocked
        // around setCurrentTab and then restored to its old value, so the switch does not move
        // focus into the tab widget.
        if (position <= 1) {
            TabWidget tabWidget = tabHost.getTabWidget();
            int oldFocusability = tabWidget.getDescendantFocusability();
            tabWidget.setDescendantFocusability(TabWidget.FOCUS_BLOCK_DESCENDANTS);
            tabHost.setCurrentTab(position);
            tabWidget.setDescendantFocusability(oldFocusability);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onTabChanged(String tabId) {
        // The pager follows the tab host. Together with onPageSelected this keeps the two on the
        // same index, whichever side changed first.
        int position = tabHost.getCurrentTab();
        pager.setCurrentItem(position);
        // Page 0 holds the pictures, page 1 the videos.
        if (position == 1) {
            videoTab.setTextColor(ContextCompat.getColor(getContext(), R.color.app_main_bg));
            videoTab.setBackgroundResource(R.drawable.tab_item_bg_white_video);
            picTab.setTextColor(Color.WHITE);
            picTab.setBackgroundResource(R.drawable.tab_item_bg_black_pic);
        } else if (position == 0) {
            videoTab.setTextColor(Color.WHITE);
            videoTab.setBackgroundResource(R.drawable.tab_item_bg_black_video);
            picTab.setTextColor(ContextCompat.getColor(getContext(), R.color.app_main_bg));
            picTab.setBackgroundResource(R.drawable.tab_item_bg_white_pic);
        }
        // Turns off selection mode on the page being left. For example, if the picture page is in
        // multi-select and the video tab is chosen, position is 1 and multiSelect is true. The
        // adapter is switched off, the right text goes back to "choose" and the left text is
        // emptied. editMode is cleared and the selection dropped even when the adapter was not yet
        // created.
        if (position == 1) {
            if (pictureFragment != null) {
                if (pictureFragment.pictureAdapter != null) {
                    if (pictureFragment.pictureAdapter.multiSelect) {
                        pictureFragment.pictureAdapter.setMultiSelect(false);
                        rightText.setText(R.string.choose);
                        leftText.setText("");
                    }
                }
                editMode = false;
                pictureFragment.clearSelection();
            }
        } else if (position == 0) {
            if (videoFragment != null) {
                if (videoFragment.videoAdapter != null) {
                    if (videoFragment.videoAdapter.selectMode) {
                        videoFragment.videoAdapter.setSelectMode(false);
                        rightText.setText(R.string.choose);
                        leftText.setText("");
                    }
                }
                editMode = false;
                videoFragment.clearSelection();
            }

        }
    }

    /**
     * A non-null, non-empty query result hides the placeholder and reloads the page's list. A null
     * or empty result shows the placeholder with that page's empty image and message, but only
     * when both the placeholder layout and its image view exist.
     */
    private void updateEmptyState(int position) {
        if (position == 0) {
            if (pictureFragment != null) {
                if (pictureFragment.queryDates("com_vs98_tsapp_db_Pcture") != null && pictureFragment.queryDates("com_vs98_tsapp_db_Pcture").size() != 0) {
                    if (pictureFragment.noImageLayout != null)
                        pictureFragment.noImageLayout.setVisibility(View.GONE);
                    pictureFragment.refreshList();

                } else {
                    if (pictureFragment.noImageLayout != null) {
                        if (pictureFragment.noResImage != null) {
                            pictureFragment.noImageLayout.setVisibility(View.VISIBLE);
                            pictureFragment.noResImage.setBackgroundResource(R.drawable.no_picture);
                            pictureFragment.noResMessage.setText(R.string.no_picture);
                        }
                    }
                }
            }
        } else if (position == 1) {
            if (videoFragment != null) {

                if (videoFragment.queryDates("com_vs98_tsapp_db_VideoModel") != null && videoFragment.queryDates("com_vs98_tsapp_db_VideoModel").size() != 0) {

                    if (videoFragment.noImageLayout != null)
                        videoFragment.noImageLayout.setVisibility(View.GONE);

                    videoFragment.reloadVideos();

                } else {
                    if (videoFragment.noImageLayout != null) {
                        if (videoFragment.noResImage != null) {
                            videoFragment.noImageLayout.setVisibility(View.VISIBLE);
                            videoFragment.noResImage.setBackgroundResource(R.drawable.no_video);
                            videoFragment.noResMessage.setText(R.string.no_video);
                        }
                    }
                }
            }
        }

    }


    /**
     * The indicator is inflated but set to GONE, so the tab bar itself is never seen; picTab and
     * videoTab are the visible tab buttons.
     */
    private View createTabView(int i) {
        View tabItem = inflater.inflate(R.layout.tab_content, null);
        tabItem.setVisibility(View.GONE);
        TextView content = (TextView) tabItem.findViewById(R.id.tab_textview);
        content.setText(titleRes[i]);
        return tabItem;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Selection mode is refused with a toast when the current page has no stored items. If
            // the child fragment is null, the check is skipped and toggleEditMode is still called;
            // it does nothing for a missing fragment.
            case R.id.medie_rightView:
                final int tab = tabHost.getCurrentTab();
                if (tab == 0) {
                    if (pictureFragment != null) {
                        if (pictureFragment.queryDates("com_vs98_tsapp_db_Pcture") == null
                                || pictureFragment.queryDates("com_vs98_tsapp_db_Pcture").size() == 0) {
                            ToastUtils.showShort(R.string.no_pic);
                            return;
                        }
                    }
                } else if (tab == 1) {
                    if (videoFragment != null) {
                        if (videoFragment.queryDates("com_vs98_tsapp_db_VideoModel") == null
                                || videoFragment.queryDates("com_vs98_tsapp_db_VideoModel").size() == 0) {
                            ToastUtils.showShort(R.string.no_video);
                            return;
                        }
                    }
                }
                toggleEditMode(tab);
                break;
            case R.id.medie_leftView:
                // The left text acts as delete only in edit mode, and it needs at least one
                // selected path on the current page before the confirmation dialog opens.
                if (editMode) {
                    final int tab_pos = tabHost.getCurrentTab();
                    if (tab_pos == 0) {
                        if (pictureFragment != null) {

                            if (pictureFragment.selectedPaths == null || pictureFragment.selectedPaths.size() == 0) {
                                ToastUtils.showShort(R.string.no_choose);
                                return;
                            }

                        }
                    } else if (tab_pos == 1) {
                        if (videoFragment != null) {
                            if (videoFragment.selectedPaths == null || videoFragment.selectedPaths.size() == 0) {
                                ToastUtils.showShort(R.string.no_choose);
                                return;
                            }
                        }
                    }
                    // tab_pos is captured when the dialog opens, so "yes" acts on that page. "Yes"
                    // deletes the selected entries with the given path key, leaves selection mode,
                    // then queries the stored items again and hands them to the adapter, so the
                    // list no longer shows the deleted rows. "No" only leaves selection mode,
                    // through toggleEditMode on the current tab.
                    NiceDialog.init()
                            .setLayoutId(R.layout.del_dialog_item)
                            .setConvertListener(new ViewConvertListener() {
                                @Override
                                protected void convertView(ViewHolder holder
                                        , final BaseNiceDialog dialog) {
                                    holder.setOnClickListener(R.id.no, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                            toggleEditMode(tabHost.getCurrentTab());
                                            editMode = false;
                                        }
                                    });
                                    holder.setOnClickListener(R.id.yes, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                            if (tab_pos == 0) {
                                                if (pictureFragment != null) {
                                                    pictureFragment.deleteSelected("FilePath");
                                                    toggleEditMode(tab_pos);
                                                    pictureFragment.pictureAdapter.setDates(pictureFragment.queryDates("com_vs98_tsapp_db_Pcture"));
                                                    pictureFragment.pictureAdapter.notifyDataSetChanged();
                                                }
                                            } else if (tab_pos == 1) {
                                                if (videoFragment != null) {
                                                    videoFragment.deleteSelected("VideoPath");
                                                    toggleEditMode(tab_pos);
                                                    videoFragment.videoAdapter.setDates(videoFragment.queryDates("com_vs98_tsapp_db_VideoModel"));
                                                    videoFragment.videoAdapter.notifyDataSetChanged();
                                                }
                                            }
                                            editMode = false;
                                        }
                                    });
                                }
                            })
                            .setMargin(com.blankj.utilcode.util.SizeUtils.dp2px(10.0f))
                            .setOutCancel(true)
                            .show(getFragmentManager());
                }
                break;
            case R.id.media_video:
            case R.id.media_pic:
                // The tapped button's tag is parsed as the page index. The pager change then
                // reaches the tab host through onPageSelected, which restyles the buttons in
                // onTabChanged.
                String currentPage = (String) v.getTag();
                int p = Integer.valueOf(currentPage);
                pager.setCurrentItem(p);
                break;
        }
    }

    /**
     * Flips selection mode on the given page's adapter and swaps the header texts between
     * choose/empty and cancel/delete. editMode is taken as the inverse of the fragment's
     * isSelecting flag and written back after clearing the selection. For example, isSelecting
     * false gives editMode true, the selection is cleared, and isSelecting becomes true. It ends
     * with updateEmptyState so the page is reloaded or shows its placeholder.
     */
    public void toggleEditMode(int tab) {
        if (tab == 0) {
            if (pictureFragment != null) {
                if (pictureFragment.pictureAdapter != null) {
                    if (!pictureFragment.pictureAdapter.multiSelect) {
                        pictureFragment.pictureAdapter.setMultiSelect(true);
                        rightText.setText(R.string.cancel);
                        leftText.setText(R.string.del);
                        leftText.setBackgroundColor(Color.parseColor("#00000000"));
                    } else {
                        pictureFragment.pictureAdapter.setMultiSelect(false);
                        rightText.setText(R.string.choose);
                        leftText.setText("");
                    }
                    editMode = !pictureFragment.isSelecting;
                    pictureFragment.clearSelection();
                    pictureFragment.isSelecting = editMode;
                }
            }
        } else if (tab == 1) {
            if (videoFragment != null) {
                if (videoFragment.videoAdapter != null) {
                    if (!videoFragment.videoAdapter.selectMode) {
                        videoFragment.videoAdapter.setSelectMode(true);
                        rightText.setText(R.string.cancel);
                        leftText.setText(R.string.del);
                        leftText.setBackgroundColor(Color.parseColor("#00000000"));
                    } else {
                        videoFragment.videoAdapter.setSelectMode(false);
                        rightText.setText(R.string.choose);
                        leftText.setText("");
                    }
                    editMode = !videoFragment.isSelecting;
                    videoFragment.clearSelection();
                    videoFragment.isSelecting = editMode;
                }
            }
        }
        updateEmptyState(tab);

    }

}
