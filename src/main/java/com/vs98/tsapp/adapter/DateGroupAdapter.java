/*
 * Shows stored pictures as a two-level list. Each outer row is one day, given as a count of days,
 * with the formatted date above a three-column grid driven by its own ImageAdapter. The grid is
 * read from the database each time the row binds, and records whose file is gone from disk are
 * deleted from the table along the way. Checked paths are kept in selectedPaths, which outlives
 * rebinding, so check marks survive scrolling and refreshes. Image clicks, long clicks and check
 * changes are passed on to the OnGroupActionListener.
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
import com.vs98.tsapp.bean.ImageBean;
import com.vs98.tsapp.db.DBHelper;
import com.vs98.tsapp.db.Pcture;
import com.vs98.tsapp.util.AppUtils;
import com.vs98.tsapp.util.FormatUtils;
import com.vs98.tsapp.util.GridSpacingDecoration;

import java.util.ArrayList;
import java.util.List;

public class DateGroupAdapter extends RecyclerView.Adapter {

    List<Integer> dates;
    OnGroupActionListener listener;
    Context context;
    /**
     * Replaced on every bind, so it refers to the grid of whichever row was bound last.
     */
    public ImageAdapter innerAdapter;
    public boolean multiSelect;
    /**
     * Paths checked in any row; a picture is shown as selected when its path is in this list.
     */
    public List<String> selectedPaths = new ArrayList<String>();

    public DateGroupAdapter(Context context){
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return dates==null ? 0 : dates.size();
    }


    /**
     * The grid layout manager and spacing decoration are set once per holder here rather than in
     * bindHolder, so recycled rows do not pile up decorations.
     */
    public DateViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.demo_out_item, parent, false);
        DateViewHolder holder = new DateViewHolder(view);
        holder.timeText = (TextView) view.findViewById(R.id.demo_out_time_text);
        holder.innerList = (RecyclerView) view.findViewById(R.id.demo_out_recyclerview);
        holder.innerList.setLayoutManager(new GridLayoutManager(context, 3));
        holder.innerList.addItemDecoration(new GridSpacingDecoration(context));
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((DateViewHolder) holder, position);
    }

    public void setListener(final OnGroupActionListener listener){
        this.listener = listener;
    }

    public void bindHolder(final DateViewHolder holder, final int position){
        if (holder == null || dates == null){
            return;
        }

        int date = dates.get(position);
        // date counts the phone's own calendar days since the epoch, so 19000 gives 2022-01-08.
        String strDate = FormatUtils.formatDay(date, "yyyy-MM-dd");
        holder.timeText.setText(strDate);

        //initialize image adapter
        innerAdapter = new ImageAdapter();
        List<Pcture> list = new ArrayList<Pcture>();
        DbUtils mDB = DBHelper.getInstance(context);
        try {
            // Only this day's pictures, ordered by id with the flag set to true; if the query
            // throws, the row shows an empty grid.
            list = mDB.findAll(Selector.from(Pcture.class).where("date", "=", date).orderBy("id", true));
        } catch (DbException e) {
            e.printStackTrace();
        }
        List<ImageBean> paths = new ArrayList<ImageBean>();
        for(Pcture p : list) {
            // Binding doubles as cleanup: a record whose file is missing is deleted and left out
            // of the grid, so it does not return on the next bind.
            if (!AppUtils.fileExists(p.FilePath)) {
                try {
                    mDB.delete(p);		//remove nonexistent files 
                } catch (DbException e) {
                    e.printStackTrace();
                }
            } else {
                // The beans are created fresh on each bind, so their selection is rebuilt from
                // selectedPaths every time.
                if(selectedPaths != null && selectedPaths.size() > 0 && selectedPaths.contains(p.FilePath)){
                    paths.add(new ImageBean(p.FilePath, true, p.type));
                }else{
                    paths.add(new ImageBean(p.FilePath, false, p.type));
                }
            }
        }
        innerAdapter.setImages(paths);
        holder.innerList.setAdapter(innerAdapter);
        holder.innerList.setItemAnimator(new DefaultItemAnimator());

        // Uses multiSelect as it stands at bind time, so a change made through setMultiSelect
        // shows only after rows are bound again.
        innerAdapter.setSelectMode(this.multiSelect);
        innerAdapter.setActionListener(new ImageAdapter.OnImageActionListener() {

            @Override
            public void onItemChecked(int pos, ImageBean imageBean) {
                if (listener != null){
                    listener.onImageSelected(imageBean);
                }
                //remember checked items
                if(imageBean.isSelect == true){
                    selectedPaths.add(imageBean.str_imagePath);
                }else{
                    // Unchecking removes one matching entry; a path that was never recorded is
                    // ignored.
                    if(selectedPaths.contains(imageBean.str_imagePath)){
                        selectedPaths.remove(imageBean.str_imagePath);
                    }
                }
            }
            @Override
            public void onImageLongClick(View view, String path) {
                if (listener != null){
                    listener.onImageLongClick(view, path);
                }
            }

            @Override
            public void onImageClick(View view, List<ImageBean> images, int pos) {
                if (listener != null) {
                    listener.onImageClick(view, images, pos);
                }
            }

        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public class DateViewHolder extends RecyclerView.ViewHolder {
        TextView timeText;
        RecyclerView innerList;

        public DateViewHolder(View itemView) {
            super(itemView);
        }
    }

    public void setDates(List<Integer> dateList){
        this.dates = dateList;
    }

    public void setMultiSelect(boolean multiSelect){
        this.multiSelect = multiSelect;
    }

    public interface OnGroupActionListener{

        void onImageLongClick(View view, String path);

        void onImageClick(View view, List<ImageBean> images, int pos);

        void onImageSelected(ImageBean imageBean);
    }

}
