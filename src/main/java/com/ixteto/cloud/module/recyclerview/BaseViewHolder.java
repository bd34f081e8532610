/*
 * Caches each looked-up view by id, so rebinding a recycled row skips findViewById. Every setter
 * goes through getView and returns this for chaining. The adapter stores the bound position
 * through setPosition before convert runs, and setOnClickListener copies that position onto the
 * child listener.
 */
package com.ixteto.cloud.module.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

/**
 * Row holder that caches the row's views by id and has setters for the common view properties.
 */
public class BaseViewHolder extends RecyclerView.ViewHolder {

    private final SparseArray<View> mViews = new SparseArray<>();
    private int mPosition;

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    void setPosition(int position) {
        mPosition = position;
    }

    @SuppressWarnings("unchecked")
    public <V extends View> V getView(int viewId) {
        View view = mViews.get(viewId);
        if (view == null) {
            view = itemView.findViewById(viewId);
            // A missing id stores null, so it is looked up again on the next call.
            mViews.put(viewId, view);
        }
        // Unchecked cast: if the caller's type doesn't match the view's class, ClassCastException
        // is thrown at the call site.
        return (V) view;
    }

    public BaseViewHolder setOnClickListener(int viewId, BaseRecyclerViewAdapter.OnItemChildClickListener listener) {
        // The listener's position field is overwritten on each call, so one instance shared by
        // several rows keeps only the last row's position.
        listener.position = mPosition;
        getView(viewId).setOnClickListener(listener);
        return this;
    }

    public BaseViewHolder setVisible(int viewId, boolean visible) {
        getView(viewId).setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    public BaseViewHolder setText(int viewId, CharSequence value) {
        TextView view = getView(viewId);
        view.setText(value);
        return this;
    }

    public BaseViewHolder setBackgroundRes(int viewId, int backgroundRes) {
        getView(viewId).setBackgroundResource(backgroundRes);
        return this;
    }
}
