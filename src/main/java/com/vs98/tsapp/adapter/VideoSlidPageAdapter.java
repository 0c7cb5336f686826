/*
 * Pager adapter that plays one video per page. Each page is a LinearLayout holding a GL2JNIView.
 * instantiateItem creates a player handle, opens the page's file and starts playback. The handle
 * is stored on the view's renderer, which is how destroyItem finds it again to stop and release it
 * when the page leaves.
 */
package com.vs98.tsapp.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.vs98.PlaySDK.AVPlaySDK;
import com.vs98.PlaySDK.GL2JNIView;
import com.vs98.tsapp.bean.VideoImageBean;

import java.util.List;

public class VideoSlidPageAdapter extends PagerAdapter {

    List<VideoImageBean> videoList;
    Activity activity;
    AVPlaySDK player;

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        // The page's own player, made in instantiateItem, is stopped and released with the page.
        GL2JNIView glView = (GL2JNIView) ((ViewGroup) object).getChildAt(0);
        long player = glView.renderer.playerHandle;
        // The renderer's handle is cleared before the player is stopped and destroyed, so the view
        // no longer holds a released handle.
        glView.renderer.playerHandle = 0;
        this.player.PlayerStopJ(player);
        this.player.PlayerDestroyJ(player);

        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return videoList == null ? 0 : videoList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page object returned by instantiateItem is the LinearLayout itself.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        LinearLayout view = new LinearLayout(activity);
        final GL2JNIView glView = new GL2JNIView(activity);
        // Full width, 500 pixels high.
        glView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 500));
        Long player = this.player.PlayerCreate();
        this.player.PlayerOpenFile(player, videoList.get(position).video_path);

        Log.e("video_file_path", videoList.get(position).video_path);

        this.player.PlayerPlayJ(player, new AVPlaySDK.CBOnBitmap() {
            @Override
            public void onData(int width, int height) {
                // The player reports the frame size, and the renderer is sized to match.
                glView.renderer.setImageSize(width, height);
            }
        });
        glView.renderer.playerHandle = player;

        view.addView(glView);

        container.addView(view);
        return view;
    }
}
