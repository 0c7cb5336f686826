/*
 * Grid adapter for one group of pictures. Each cell loads a local file into its ImageView through
 * Glide, hides the video badge, and shows a check box only in select mode. A tap on the box writes
 * its state straight into the ImageBean from the list given to setImages and then reports it, so
 * the caller's list holds the selection. A click reports the whole list with the position, and a
 * long press reports the file path.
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
import com.vs98.tsapp.bean.ImageBean;
import com.vs98.tsapp.others.MyAppLication;

import java.util.List;

public class ImageAdapter extends RecyclerView.Adapter {

    List<ImageBean> images;
    OnImageActionListener listener;
    /**
     * Static, so setSelectMode on any ImageAdapter changes the mode for every instance; cells pick
     * it up as they are bound.
     */
    public static boolean selectMode = false;

    @Override
    public int getItemCount() {
        return images==null ? 0 : images.size();
    }

    public ImageViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.demo_inner_item, parent, false);
        ImageViewHolder holder = new ImageViewHolder(view);
        holder.image = (ImageView) view.findViewById(R.id.demo_inner_img);
        holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox_choose);
        holder.videoIcon = (ImageView) view.findViewById(R.id.video_icon);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ImageViewHolder) holder, position);
    }

    public  void bindHolder(final ImageViewHolder holder, final int position){
        if (holder == null || images == null){
            return;
        }
        final ImageBean imageBean = images.get(position);
        String filePath="file://"+ images.get(position).str_imagePath;
        Glide.with(MyAppLication.getAppContext()).load(filePath).into(holder.image);
        if (!selectMode) {
            holder.checkBox.setVisibility(View.GONE);
        } else {
            holder.checkBox.setVisibility(View.VISIBLE);
        }
        holder.videoIcon.setVisibility(View.GONE);
        // The state is set before the listener is attached, and the listener is a click listener
        // rather than a checked-change listener, so setting it here reports nothing; only a tap
        // does.
        holder.checkBox.setChecked(images.get(position).isSelect);
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs after the tap has toggled the box, so isChecked is the new state; the
                // position passed on is the one captured when this cell was bound.
                imageBean.isSelect = holder.checkBox.isChecked();
                if (listener != null){
                    listener.onItemChecked(position, imageBean);
                }
            }
        });


        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null){
                    listener.onImageClick(holder.image, images, position);
                }
            }
        });

        holder.image.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null){
                    listener.onImageLongClick(holder.image, imageBean.str_imagePath);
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

    public class ImageViewHolder extends RecyclerView.ViewHolder {

        ImageView image;
        CheckBox checkBox;
        ImageView videoIcon;

        public ImageViewHolder(View itemView) {
            super(itemView);
        }
    }

    public void setImages(List<ImageBean> images){
        this.images = images;
    }

    public void setSelectMode(boolean selectMode){
        this.selectMode = selectMode;
    }

    public void setActionListener(OnImageActionListener listener){
        this.listener = listener;
    }

    public interface OnImageActionListener{
        void onImageClick(View view, List<ImageBean> images, int pos);
        void onImageLongClick(View view, String path);
        void onItemChecked(int pos, ImageBean imageBean);
    }

}
