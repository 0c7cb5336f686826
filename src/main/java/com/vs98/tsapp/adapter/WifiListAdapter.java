package com.vs98.tsapp.adapter;

import com.vs98.tsapp.R;

/**
 * The Wi-Fi networks a camera sees; each item is its SSID.
 */
public class WifiListAdapter extends BaseRecyclerAdapter<String, BaseRecyclerAdapter.BaseViewHolder> {

    public WifiListAdapter(int layoutId) {
        super(layoutId);
    }

    @Override
    protected void bindItem(BaseRecyclerAdapter.BaseViewHolder holder, String item) {
        // The row layout passed to the constructor must hold this id.
        holder.setText(R.id.history_list_item_info, item);
    }
}
