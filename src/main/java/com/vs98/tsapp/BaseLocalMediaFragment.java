/*
 * Base fragment for local media lists stored in the xUtils database obtained from DBHelper.
 * onCreateView inflates the shared layout, exposes the recycler and empty-state views, and then
 * calls the subclass's loadData. queryDates lists the distinct dates in a table. updateSelection
 * keeps selectedPaths in step with the selection flags of the items. deleteRecord and
 * deleteSelected remove database rows together with the files they point to.
 */
package com.vs98.tsapp;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.vs98.tsapp.bean.ImageBean;
import com.vs98.tsapp.bean.VideoImageBean;
import com.vs98.tsapp.db.DBHelper;
import com.vs98.tsapp.db.Pcture;
import com.vs98.tsapp.db.VideoModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseLocalMediaFragment extends Fragment {

    private static final String TAG = BaseLocalMediaFragment.class.getSimpleName();
    public RecyclerView recyclerView;
    public RelativeLayout noImageLayout;
    public ImageView noResImage;
    public TextView noResMessage;
    public boolean isSelecting;
    public List<String> selectedPaths = new ArrayList<>();

    /**
     * Returns the distinct date values ordered by descending id, an empty list for an empty table,
     * and null when the query throws, because the exception is swallowed and the cursor stays
     * null. The table name is concatenated into the SQL, as with "com_vs98_tsapp_db_Pcture".
     */
    public List<Integer> queryDates(String tName){
        List<Integer> list = new ArrayList<>();
        DbUtils dbUtils = DBHelper.getInstance(getContext());
        Cursor cursor = null;
        try {
            cursor = dbUtils.execQuery("SELECT distinct date FROM "+
                    tName + " ORDER BY id DESC");
        } catch (DbException ex) {
        }
        if(null == cursor)
            return null;
        while(cursor.moveToNext())
        list.add(cursor.getInt(cursor.getColumnIndex("date")));
        cursor.close();

        return list;
    }

    public abstract void loadData();

    /**
     * A path is added only when the item is selected and the path is absent, and removed only when
     * it is deselected and present, so repeated calls never duplicate an entry. For a
     * VideoImageBean, video_path is tracked as well.
     */
    public <T extends ImageBean>void updateSelection(T data){
        if(data instanceof ImageBean) {
            if(data.isSelect && !selectedPaths.contains(data.str_imagePath))
                selectedPaths.add(data.str_imagePath);
            else if(!data.isSelect && selectedPaths.contains(data.str_imagePath))
                selectedPaths.remove(data.str_imagePath);
        }

        if(data instanceof VideoImageBean) {
            VideoImageBean videoImageBean = (VideoImageBean) data;
            if (videoImageBean.isSelect && !selectedPaths.contains(videoImageBean.video_path))
                selectedPaths.add(videoImageBean.video_path);
            else if (!videoImageBean.isSelect && selectedPaths.contains(videoImageBean.video_path))
                selectedPaths.remove(videoImageBean.video_path);
        }

    }

    /**
     * The key chooses the table. "FilePath" finds a Pcture and copies it into a VideoModel with an
     * empty VideoPath, while "VideoPath" finds a VideoModel directly. Any other key leaves model
     * null, so nothing is deleted.
     */
    public void deleteRecord(String key, String delPath){
        DbUtils dbUtils = DBHelper.getInstance(getContext());
        VideoModel model = null;
        try {
            if(key.equals("FilePath")) {
                Pcture pcture = dbUtils.findFirst(
                        Selector.from(Pcture.class).where(key, "=", delPath));
                if(null != pcture) {
                    model = new VideoModel();
                    model.VideoPath = "";
                    model.id = pcture.id;
                    model.time = pcture.time;
                    model.date = pcture.date;
                    model.FilePath = pcture.FilePath;
                    model.type = pcture.type;
                }
            } else if(key.equals("VideoPath"))
                model = dbUtils.findFirst(
                        Selector.from(VideoModel.class).where(key, "=", delPath));

        }
        catch (DbException ex) {
            ex.printStackTrace();
        }
        if(null != model) {
            try {
                // An empty VideoPath marks a record that came from the Pcture branch, so a Pcture
                // is rebuilt from the copied fields and deleted from that table.
                if(model.VideoPath.isEmpty()) {
                    Pcture pcture = new Pcture();
                    pcture.id = model.id;
                    pcture.time = model.time;
                    pcture.date = model.date;
                    pcture.FilePath = model.FilePath;
                    pcture.type = model.type;
                    dbUtils.delete(pcture);
                } else
                    dbUtils.delete(model);

            } catch (DbException ex) {
                ex.printStackTrace();
            }
            // The FilePath file is removed for both keys. The video file is removed only for
            // "VideoPath", and each removal is skipped when the path is not an existing file.
            File videoFile = new File(model.FilePath);
            if (videoFile.isFile() && videoFile.exists())
                videoFile.delete();
            if (key.equals("VideoPath")) {
                videoFile = new File(model.VideoPath);
                if (videoFile.isFile() && videoFile.exists())
                    videoFile.delete();
            }
        }
    }

    public void deleteSelected(String key){
        // Each selected path is deleted on its own, with the same key, and the selection is then
        // emptied.
        for(String str:selectedPaths)
            deleteRecord(key, str);
        selectedPaths.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views are assigned before loadData runs, so the subclass can use recyclerView and
        // the empty-state views there.
        View v = inflater.inflate(R.layout.local_of_media_left, null);
        recyclerView = (RecyclerView) v.findViewById(R.id.rec_video_recyclerview);
        noImageLayout = (RelativeLayout) v.findViewById(R.id.no_img);
        noResImage = (ImageView) v.findViewById(R.id.no_res_img);
        noResMessage = (TextView) v.findViewById(R.id.no_res_msg);
        loadData();

        return v;
    }
}
