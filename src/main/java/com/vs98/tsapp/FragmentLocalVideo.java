/*
 * Lists the locally recorded videos in the base fragment's recycler view, reading rows of the
 * video model table through queryDates. loadData creates the adapter once and wires three
 * callbacks. A text click asks for confirmation and deletes the records with that video path. An
 * image click outside selection mode opens LocalPlayBackActivity with the chosen video, and a
 * selection change goes to updateSelection. onResume re-queries the table, and clearSelection and
 * reloadVideos do nothing until loadData has created the adapter.
 */
package com.vs98.tsapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.vs98.tsapp.adapter.VideoDateAdapter;
import com.vs98.tsapp.bean.VideoImageBean;

import java.util.List;

public class FragmentLocalVideo extends BaseLocalMediaFragment {
    public VideoDateAdapter videoAdapter;

    @Override
    public void loadData() {
        // The same adapter instance is kept across calls, because LocalOfMediaActivity reaches
        // into videoAdapter directly to switch select mode and refresh the list.
        if (videoAdapter == null) {
            videoAdapter = new VideoDateAdapter(getContext());
        }
        videoAdapter.setDates(queryDates("com_vs98_tsapp_db_VideoModel"));
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(videoAdapter);
        videoAdapter.setListener(new VideoDateAdapter.VideoDateListener() {
            @Override
            public void onTextClick(View v, final String videoPath) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.local_playback_list_hint)
                        .setMessage(R.string.really_delete)
                        .setNegativeButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The negative button carries the confirming label here; it
                                // removes rows whose VideoPath column matches, then re-queries the
                                // table so the removed video drops out of the list.
                                deleteRecord("VideoPath", videoPath);
                                videoAdapter.setDates(queryDates("com_vs98_tsapp_db_VideoModel"));
                                videoAdapter.notifyDataSetChanged();
                            }
                        }).setPositiveButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();

            }

            @Override
            public void onImagesClick(View v, List<VideoImageBean> videos, int index) {
                // In selection mode a tap only changes the selection through onImageSelected, so
                // playback is skipped.
                if (!isSelecting) {
                    Intent intent_play = new Intent();
                    Bundle bundle = new Bundle();
                    // index points into videos, so it must be a valid position in that list.
                    bundle.putParcelable("GLdata", videos.get(index));
                    intent_play.putExtras(bundle);
                    intent_play.setClass(getContext(), LocalPlayBackActivity.class);
                    startActivity(intent_play);
                }
            }

            @Override
            public void onImageSelected(VideoImageBean bean) {
                updateSelection(bean);
            }
        });

    }

    //清除选择状态
    public void clearSelection() {
        if (videoAdapter != null) {
            // Both the adapter's set and the fragment's own selectedPaths are emptied, so the
            // marks on screen and the list the activity checks before deleting stay in step.
            videoAdapter.selectedPaths.clear();
            isSelecting = false;
            selectedPaths.clear();
            videoAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 重新加载视频列表
     */
    public void reloadVideos() {
        // Before loadData has created the adapter there is nothing to refresh, so the reload is
        // skipped.
        if (videoAdapter != null) {
            videoAdapter.setDates(queryDates("com_vs98_tsapp_db_VideoModel"));
            videoAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        reloadVideos(); //重新加载数据
    }
}
