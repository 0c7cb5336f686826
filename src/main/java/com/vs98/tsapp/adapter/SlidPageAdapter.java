/*
 * Builds one ImageView per picture when the pager asks for a page, loads the file into it through
 * Glide, and removes it when the pager destroys the page. The popup is shared with the caller, and
 * both the page and the popup layout dismiss it on a tap. setActivity must be called before the
 * pager requests its first page, because instantiateItem uses the activity as the view context and
 * as the Glide owner.
 */
package com.vs98.tsapp.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.vs98.tsapp.bean.ImageBean;

import java.util.List;

/**
 * The full-screen picture pager of the album: a page per picture; a tap on it, or on the popup
 * around it, closes the popup.
 */
public class SlidPageAdapter extends PagerAdapter {
    private final List<ImageBean> pictures;
    private final PopupWindow popupWindow;
    private Activity activity;

    public SlidPageAdapter(List<ImageBean> pictures, PopupWindow popupWindow) {
        this.pictures = pictures;
        this.popupWindow = popupWindow;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setPopupLayout(RelativeLayout layout) {
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the pager shows no pages instead of failing.
        return pictures == null ? 0 : pictures.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key object, so a plain identity
        // check is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The prefix turns the stored path into a file URI for Glide.
        Glide.with(activity).load("file://" + pictures.get(position).str_imagePath).into(image);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        container.addView(image);
        return image;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
