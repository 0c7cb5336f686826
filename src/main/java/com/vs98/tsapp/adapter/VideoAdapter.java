/*
 * Grid adapter for recorded videos, each shown by a still image. Each cell loads the bean's image
 * path into its thumbnail through Glide and shows a check box only in select mode. A tap on the
 * box stores its state in the VideoImageBean from the list given to setVideos and reports it. A
 * tap on the thumbnail reports the list and the position, while a long press reports the bean's
 * video path rather than the image path.
 */
package com.vs98.tsapp.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.vs98.tsapp.R;
import com.vs98.tsapp.bean.VideoImageBean;
import com.vs98.tsapp.others.MyAppLication;

import java.util.List;

public class VideoAdapter extends RecyclerView.Adapter {

    List<VideoImageBean> videos;
    OnVideoActionListener listener;
    /**
     * Static and separate from ImageAdapter's flag: setSelectMode on any VideoAdapter changes it
     * for all of them, and cells pick it up when bound.
     */
    public static boolean selectMode = false;
    private static final String TAG = VideoViewHolder.class.getSimpleName();

    @Override
    public int getItemCount() {
        return videos==null ? 0 : videos.size();
    }

    public VideoViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.demo_inner_item, parent, false);
        VideoViewHolder holder = new VideoViewHolder(view);
        holder.thumbnail = (ImageView) view.findViewById(R.id.demo_inner_img);
        holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox_choose);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((VideoViewHolder) holder, position);
    }

    public void setListener(final OnVideoActionListener listener){
        this.listener = listener;
    }

    public  void bindHolder(final VideoViewHolder holder, final int position){
        if (holder == null || videos == null){
            return;
        }
        final VideoImageBean videoImageBean = videos.get(position);
        String filePath="file://"+ videos.get(position).str_imagePath;
        Glide.with(MyAppLication.getAppContext()).load(filePath).into(holder.thumbnail);
        if (!selectMode) {
            holder.checkBox.setVisibility(View.GONE);
        } else {
            holder.checkBox.setVisibility(View.VISIBLE);
        }
        // The checked state is restored from the bean on each bind; because the box uses a click
        // listener, this call triggers no callback.
        holder.checkBox.setChecked(videos.get(position).isSelect);
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs after the tap has toggled the box, so isChecked is the new state; position
                // is the one captured when the cell was bound.
                videoImageBean.isSelect = holder.checkBox.isChecked();
                if (listener != null){

                    listener.onItemChecked(position, videoImageBean);
                }
            }
        });

        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null){
                    listener.onVideoClick(holder.thumbnail, videos, position);
                }
            }
        });

        holder.thumbnail.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null){
                    listener.onVideoLongClick(holder.thumbnail, videoImageBean.video_path);
                }
                // The long press is consumed, so it does not also open the item.
                return true;
            }
        });

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public class VideoViewHolder extends RecyclerView.ViewHolder {

        ImageView thumbnail;
        CheckBox checkBox;

        public VideoViewHolder(View itemView) {
            super(itemView);

        }
    }

    public void setVideos(List<VideoImageBean> videos){
        this.videos = videos;
    }

    public void setSelectMode(boolean selectMode){
        this.selectMode = selectMode;
    }

    public interface OnVideoActionListener {

        void onVideoClick(View view, List<VideoImageBean> videos, int pos);
        void onVideoLongClick(View view, String path);
        void onItemChecked(int pos, VideoImageBean videoImageBean);

    }

}
