/*
 * Generic RecyclerView adapter that inflates one fixed layout for every row, wraps it in a
 * BaseViewHolder and leaves filling the row to the subclass's bindItem. The adapter itself is the
 * click listener of every row. Each bind stores the row's position in the view tag, so the single
 * onClick can find the item and pass it to the ItemClickListener. setItems must be called before
 * rows bind, because binding and clicks read the list directly.
 */
package com.vs98.tsapp.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public abstract class BaseRecyclerAdapter<D, VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> implements View.OnClickListener {

    private List<D> items;
    private int layoutId;
    private ItemClickListener listener;

    public BaseRecyclerAdapter(int layoutId) {
        if(layoutId == 0) {
            throw new NullPointerException("请设置布局ID");
        }
        this.layoutId = layoutId;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        if(holder != null) {
            // The tag is what onClick reads back, so it is set again on every bind, recycled views
            // included.
            holder.itemView.setTag(position);
            holder.itemView.setOnClickListener(this);
            bindItem(holder, items.get(position));
        }
    }

    protected abstract void bindItem(VH holder, D item);

    public void setItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    public void setItems(List<D> items) {
        this.items = items;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(layoutId, parent, false);
        // Every holder is a BaseViewHolder, so VH must be BaseViewHolder or one of its supertypes
        // for this cast to hold.
        return (VH) new BaseViewHolder(view);
    }

    @Override
    public void onClick(View v) {
        if(listener != null) {
            int pos = (int) v.getTag();
            listener.onItemClick(items.get(pos), v);
        }
    }

    public class BaseViewHolder extends RecyclerView.ViewHolder {

        private SparseArray<View> views = new SparseArray<View>();

        public BaseViewHolder(View itemView) {
            super(itemView);
        }

        public TextView setText(int id, CharSequence value) {
            TextView textView = findView(id);
            textView.setText(value);
            return textView;
        }

        /**
         * Checks this holder's cache first and falls back to findViewById, storing what it finds,
         * so repeated binds of a recycled row skip the tree search; the view is cast to whatever
         * type the caller assigns it to.
         */
        public <T extends  View> T findView(int id) {
            View view = views.get(id);
            if(view == null) {
                view = itemView.findViewById(id);
                views.put(id, view);
            }
            return (T) view;
        }
    }

    public interface ItemClickListener<D> {
        void onItemClick(D data, View view);
    }
}
