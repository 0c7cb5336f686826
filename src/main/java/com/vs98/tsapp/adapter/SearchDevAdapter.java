/*
 * Shows device search results in a RecyclerView, one row per SearchDevList with its device-id name
 * and IP address. setDevs supplies the list, setListener the click target, and a tap on a row's
 * add area reports that device's id name. The framework's create and bind calls hand off to
 * createDevHolder and bindDevHolder.
 */
package com.vs98.tsapp.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vs98.tsapp.R;
import com.vs98.tsapp.bean.SearchDevList;

import java.util.List;

public class SearchDevAdapter extends RecyclerView.Adapter {
    private OnSearchDevClickListener listener;
    private List<SearchDevList> devs;
    private Context context;

    public SearchDevAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be attached before setDevs is called.
        return devs == null ? 0 : devs.size();
    }

    public SearchDevViewHolder createDevHolder(ViewGroup parent, int viewType) {
        // Inflated against parent so the row gets RecyclerView layout params, but it is not
        // attached, as RecyclerView requires.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.dev_text, parent, false);
        SearchDevViewHolder holder = new SearchDevViewHolder(v);
        return holder;
    }


    public void setListener(OnSearchDevClickListener listener) {
        this.listener = listener;
    }

    public void bindDevHolder(SearchDevViewHolder holder, int position) {
        if (holder == null)
            return;

           // The device is captured at bind time, so the click reports the device shown in the row
           // when it was bound.
           final SearchDevList dev = devs.get(position);
        holder.addDevLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // The id passed on is getDevIDName, the same text that devNameText shows.
                    listener.onItemClick(view, dev.getDevIDName());
                }
            }
        });

        holder.devNameText.setText(dev.getDevIDName());
        holder.devIpText.setText(dev.getDevIPAddr());



    }

    /**
     * Does not call notifyDataSetChanged; the caller must do that for the new list to appear.
     */
    public void setDevs(List<SearchDevList> devs) {
        this.devs = devs;
    }

    public interface OnSearchDevClickListener {
        public void onItemClick(View view, String devId);
    }

    public class SearchDevViewHolder extends RecyclerView.ViewHolder {
        LinearLayout addDevLayout;
        TextView devNameText;
        TextView devIpText;
        TextView versionText;
        TextView modelText;
        TextView typeText;

        public SearchDevViewHolder(View itemView) {
            super(itemView);
            addDevLayout = (LinearLayout) itemView.findViewById(R.id.add_dev);
            devNameText = (TextView) itemView.findViewById(R.id.tv_dev);
            devIpText = (TextView) itemView.findViewById(R.id.tv_dev_ip);

            versionText = (TextView) itemView.findViewById(R.id.tv_dev_version);
            modelText = (TextView) itemView.findViewById(R.id.tv_dev_model);
            typeText = (TextView) itemView.findViewById(R.id.tv_devType);
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createDevHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder searchDevViewHolder, int i) {

        bindDevHolder((SearchDevViewHolder) searchDevViewHolder, i);

    }
}
