/*
 * Base for the list's row holders. It keeps the bound item, builds the subclass's views through
 * initViews during construction, and passes clicks and long clicks to listeners with itself as the
 * argument, so the receiver can read getItem.
 */
package com.core.app.impl.holder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.core.app.impl.list.folder.ListItem;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    protected ListItem item;
    protected OnItemClickListener clickListener;
    protected OnItemLongClickListener longClickListener;

    public BaseViewHolder(OnItemClickListener clickListener, View itemView) {
        super(itemView);
        this.clickListener = clickListener;
        // Runs inside the constructor, before subclass field initializers. A field that a subclass
        // sets in initViews must therefore have no initializer, or the initializer would overwrite
        // it.
        initViews();
    }

    public ListItem getItem() {
        return item;
    }

    public Context getContext() {
        return itemView != null ? itemView.getContext() : null;
    }

    public void setLongClickListener(OnItemLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    public void setItem(ListItem item) {
        this.item = item;
    }

    protected void initViews() {

    }

    public void release() {

    }

    @Override
    public void onClick(View v) {
        if (clickListener != null) {
            clickListener.onItemClick(v, this);
        }
    }

    /**
     * Returns false when no long-click listener is set; otherwise returns the listener's result.
     */
    protected boolean dispatchLongClick(View v) {
        return longClickListener != null && longClickListener.onItemLongClick(v, this);
    }

    public <T extends View> T findView(int id) {
        return itemView == null ? null : (T) itemView.findViewById(id);
    }

    public interface OnItemClickListener {
        boolean onItemClick(View view, BaseViewHolder holder);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(View view, BaseViewHolder holder);
    }

}
