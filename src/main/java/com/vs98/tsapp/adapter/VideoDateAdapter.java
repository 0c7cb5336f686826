/*
 * Lists days in a RecyclerView; each row shows a date header above an inner three-column grid run
 * by its own VideoAdapter. Each bind reads that day's VideoModel rows from the database, marks
 * those whose FilePath is in selectedPaths as selected, and passes on the current selectMode.
 * Check, click and long-click events from the grids update the shared selectedPaths and are
 * forwarded to VideoDateListener. selectedPaths outlives row recycling, so selections return when
 * a day is bound again.
 */
package com.vs98.tsapp.adapter;

import android.content.Context;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.vs98.tsapp.R;
import com.vs98.tsapp.util.FormatUtils;
import com.vs98.tsapp.util.GridSpacingDecoration;
import com.vs98.tsapp.bean.VideoImageBean;
import com.vs98.tsapp.db.DBHelper;
import com.vs98.tsapp.db.VideoModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 日期列表适配器
 * 每个item内嵌一个图片列表
 */
public class VideoDateAdapter extends RecyclerView.Adapter {
    List<Integer> dates;
    Context context;
    VideoDateListener listener;
    /**
     * Overwritten on every bind, so it refers only to the grid adapter of the row bound most
     * recently.
     */
    public VideoAdapter imageAdapter;
    /**
     * File paths checked across all days, matched against VideoModel.FilePath when rows are
     * rebuilt.
     */
    public List<String> selectedPaths = new ArrayList<>();
    /**
     * Read only while binding, so a change takes effect only on rows bound after it.
     */
    public boolean selectMode;

    public VideoDateAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return dates == null ? 0 : dates.size();
    }

    public DateViewHolder createDateHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.demo_out_item, parent, false);
        DateViewHolder holder = new DateViewHolder(v);
        holder.timeText = (TextView) v.findViewById(R.id.demo_out_time_text);
        holder.imageList = (RecyclerView) v.findViewById(R.id.demo_out_recyclerview);
        // The layout manager and the spacing decoration are added once per created holder; doing
        // this on every bind would stack the decorations.
        holder.imageList.setLayoutManager(new GridLayoutManager(context, 3));
        holder.imageList.addItemDecoration(new GridSpacingDecoration(context));
        return holder;
    }

    public void setListener(VideoDateListener listener) {
        this.listener = listener;
    }


    public void bindDateHolder(DateViewHolder holder, int position) {
        if (holder == null || dates == null)
            return;

        // Used both to format the header text and as the value of the date column in the query
        // below.
        int day = dates.get(position);
        // The stored value counts the phone's own calendar days since the epoch: day 19000 is
        // 2022-01-08.
        final String date = FormatUtils.formatDay(day, "yyyy-MM-dd");
        holder.timeText.setText(date);

        // Each bind creates a new grid adapter built from fresh query results.
        imageAdapter = new VideoAdapter();
        List<VideoModel> videoModels = new ArrayList<>();
        DbUtils db = DBHelper.getInstance(context);
        try {
            // Matches the date column to the day value, newest id first, since the second orderBy
            // argument requests descending order.
            videoModels = db.findAll(Selector.from(VideoModel.class).where("date", "=", day).orderBy("id", true));
        } catch (DbException e) {
            // On failure videoModels keeps the empty list, so the day shows an empty grid.
            e.printStackTrace();
        }


        List<VideoImageBean> imageBeans = new ArrayList<>();

        for (VideoModel data : videoModels) {

            // A model whose FilePath is in selectedPaths is marked as selected, so checks survive
            // scrolling and rebinding.
            if(selectedPaths != null && selectedPaths.size() > 0) {
                if (selectedPaths.contains(data.FilePath)) {
                    imageBeans.add(new VideoImageBean(data.id, data.FilePath, true, data.type, data.VideoPath, data.time));
                    continue;
                }
            }
            imageBeans.add(new VideoImageBean(data.id, data.FilePath, false, data.type, data.VideoPath, data.time));

        }

        imageAdapter.setVideos(imageBeans);
        holder.imageList.setAdapter(imageAdapter);
        holder.imageList.setItemAnimator(new DefaultItemAnimator());

        imageAdapter.setSelectMode(selectMode);

        imageAdapter.setListener(new VideoAdapter.OnVideoActionListener() {
            @Override
            public void onItemChecked(int index, VideoImageBean bean) {
                // The outer listener is told before selectedPaths changes.
                if (listener != null) {
                    listener.onImageSelected(bean);

                }

                // Selection is tracked by str_imagePath, which was built from FilePath, so the
                // check at bind time finds it.
                if(bean.isSelect){
                    selectedPaths.add(bean.str_imagePath);
                }else {

                    if(selectedPaths.contains(bean.str_imagePath)){
                        selectedPaths.remove(bean.str_imagePath);
                    }
                }
            }



            @Override
            public void onVideoLongClick(View view, String filePath) {
                if (listener != null) {
                    // A long press on an item reaches the outer listener as onTextClick with the
                    // file path.
                    listener.onTextClick(view, filePath);
                }
            }

            @Override
            public void onVideoClick(View view, List<VideoImageBean> images, int index) {
                if (listener != null) {
                    listener.onImagesClick(view, images, index);
                }
            }
        });
    }


    public class DateViewHolder extends RecyclerView.ViewHolder {
        TextView timeText;
        RecyclerView imageList;

        public DateViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Does not notify the list; the caller must refresh it after setting dates.
     */
    public void setDates(List<Integer> dates) {

        this.dates = dates;
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;

    }

    public interface VideoDateListener {
        void onImagesClick(View view, List<VideoImageBean> images, int index);

        void onTextClick(View view, String filePath);

        void onImageSelected(VideoImageBean bean);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        return createDateHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {


        bindDateHolder((DateViewHolder) holder, i);
    }
}
