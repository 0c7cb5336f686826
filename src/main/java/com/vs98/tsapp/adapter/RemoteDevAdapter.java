/*
 * Lists DevItem names in a RecyclerView. onCreateViewHolder and onBindViewHolder hand off to
 * createDevHolder and bindDevHolder, and a tap on a name passes that DevItem to the
 * OnDevClickListener given in the constructor.
 */
package com.vs98.tsapp.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vs98.tsapp.R;
import com.vs98.tsapp.db.DevItem;

import java.util.List;

public class RemoteDevAdapter extends RecyclerView.Adapter {
    private OnDevClickListener listener;
    private List<DevItem> devs;

    public RemoteDevAdapter(List<DevItem> devs, OnDevClickListener listener) {
        this.devs = devs;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // devs must not be null; an empty list gives 0.
        return devs.isEmpty() ? 0 : devs.size();
    }

    public RemoteDevViewHolder createDevHolder(ViewGroup parent, int viewType) {
        // Inflated with a null root, so the item's own layout params are not resolved against the
        // RecyclerView.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.remote_dev_list_item, null);
        RemoteDevViewHolder holder = new RemoteDevViewHolder(v);
        return holder;
    }


    public void bindDevHolder(RemoteDevViewHolder holder, final int position) {
        if (holder == null)
            return;

        holder.nameText.setText(devs.get(position).getDevName());
        // The listener is checked when the tap happens, and the item is looked up in devs by the
        // position captured at bind time.
        holder.nameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDevClick(devs.get(position));
                }
            }
        });
    }


    public interface OnDevClickListener {
        public void onDevClick(DevItem item);
    }

    protected class RemoteDevViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;

        public RemoteDevViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.tv_dev_name);
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        return createDevHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {

        bindDevHolder((RemoteDevViewHolder) holder, i);
    }
}
