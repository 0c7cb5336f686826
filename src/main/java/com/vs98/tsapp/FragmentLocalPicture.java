/*
 * Local pictures tab. loadData builds a DateGroupAdapter from the distinct dates in the Pcture
 * table. Tapping an image while not selecting opens a full-screen pager popup. A long press asks
 * whether to delete the record and its file, then reloads the dates. Selection changes go to
 * updateSelection. refreshList queries again on each onResume, and clearSelection resets the
 * adapter's selection and the fragment's selection together.
 */
package com.vs98.tsapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vs98.tsapp.util.StatusBarHelper;
import com.vs98.tsapp.adapter.SlidPageAdapter;
import com.vs98.tsapp.adapter.DateGroupAdapter;
import com.vs98.tsapp.bean.ImageBean;

import java.util.List;

public class FragmentLocalPicture extends BaseLocalMediaFragment {

    public DateGroupAdapter pictureAdapter;
    public ViewPager viewPager;
    /**
     * While the popup covers the screen, the status bar is black; the dismiss listener restores
     * the app colour.
     */
    private void showPictureBrowser(View view, final List<ImageBean>pic_list, int index){

        StatusBarHelper.setStatusBarColor(getActivity(), R.color.black);
        final View viewContent = View.inflate(getContext(), R.layout.picturebrow_viewpager, null);

        final TextView tvCountPage = (TextView) viewContent.findViewById(R.id.tvCountPage);
        final PopupWindow popupWindow = new PopupWindow(viewContent, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setOutsideTouchable(true);
        // A background drawable together with outside-touchable and focusable lets a touch outside
        // the popup or the back key close it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.update();
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                StatusBarHelper.setStatusBarColor(getActivity(), R.color.app_main_bg);
            }
        });
        RelativeLayout popwind = (RelativeLayout) viewContent.findViewById(R.id.popwind);

        // The counter is 1-based, so index 0 of 5 pictures shows "1 / 5", and onPageSelected keeps
        // it current.
        tvCountPage.setText((index + 1) + " / " + pic_list.size());

        viewPager = (ViewPager) viewContent.findViewById(R.id.popwind_viewpager);
        SlidPageAdapter slidPageAdapter = new SlidPageAdapter(pic_list, popupWindow);
        slidPageAdapter.setActivity(getActivity());
        slidPageAdapter.setPopupLayout(popwind);
        viewPager.setAdapter(slidPageAdapter);
        // The current item is set after the adapter is attached, so the pager opens on the tapped
        // image.
        viewPager.setCurrentItem(index);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                tvCountPage.setText((position + 1) + " / " + pic_list.size() );
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void loadData() {
        pictureAdapter = new DateGroupAdapter(getContext());
        pictureAdapter.setDates(queryDates("com_vs98_tsapp_db_Pcture"));
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(pictureAdapter);

        pictureAdapter.setListener(new DateGroupAdapter.OnGroupActionListener() {
            @Override
            public void onImageClick(View view, List<ImageBean> list, int index) {
                if(!isSelecting)
                    showPictureBrowser(view, list, index);
            }

            @Override
            public void onImageLongClick(View view, final String path) {
                // The deletion runs on the negative button, labelled button_ok, and the positive
                // button, labelled no, only dismisses the dialog.
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.local_playback_list_hint)
                        .setMessage(R.string.really_delete)
                        .setNegativeButton(R.string.button_ok, new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteRecord("FilePath", path);
                                // The dates are queried again after the delete so the groups
                                // reflect the removed picture.
                                pictureAdapter.setDates(queryDates("com_vs98_tsapp_db_Pcture"));
                                pictureAdapter.notifyDataSetChanged();
                            }
                        })
                        .setPositiveButton(R.string.no, new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            }

            @Override
            public void onImageSelected(ImageBean bean) {
                updateSelection(bean);
            }
        });
    }

    public void clearSelection(){
        if(null != pictureAdapter) {
            // Both the adapter's selectedPaths and the fragment's selectedPaths are cleared, so
            // neither keeps stale paths.
            pictureAdapter.selectedPaths.clear();
            isSelecting = false;
            selectedPaths.clear();
            pictureAdapter.notifyDataSetChanged();
        }
    }

    public void refreshList(){
        if(null != pictureAdapter) {
            // pictureAdapter stays null until loadData runs from onCreateView, so any call made
            // before then does nothing.
            pictureAdapter.setDates(queryDates("com_vs98_tsapp_db_Pcture"));
            pictureAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshList();
    }
}
