/*
 * Binds each item's SSID, taken from a WlanAccountBean, into the history_list_item_info text; the
 * row layout id is passed to BaseRecyclerAdapter.
 */
package com.vs98.tsapp.adapter;

import android.support.v7.widget.RecyclerView;

import com.vs98.tsapp.R;
import com.vs98.tsapp.bean.WlanAccountBean;

public class WlanHistoryAdapter extends BaseRecyclerAdapter {


    public WlanHistoryAdapter(int layoutId) {
        super(layoutId);
    }


    @Override
    protected void bindItem(RecyclerView.ViewHolder holder, Object item) {

        if( holder == null)
            return;

        // The holder must be a BaseViewHolder and the item a WlanAccountBean, or these casts throw
        // ClassCastException.
        BaseViewHolder h = (BaseViewHolder) holder;

        h.findView(R.id.history_list_item_info);

        h.setText(R.id.history_list_item_info, ((WlanAccountBean)item).getSsid() );
    }
}
