/*
 * Keeps a flat list of ListItems and uses each item's priority as its RecyclerView view type.
 * createHolder maps each known type to a holder class and layout. The list is created lazily.
 * setItems replaces the whole list, with an optional header in front, while insertItems and
 * appendItems add ranges with precise notifications. When the input is empty, a placeholder item
 * stands in. Holders are bound through setItem and released when recycled.
 */
package com.core.app.impl.list2;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import app.util.getapk.R;

import com.core.app.impl.holder.AddConditionHolder;
import com.core.app.impl.holder.AdHolder;
import com.core.app.impl.holder.AppGridHolder;
import com.core.app.impl.holder.AppItemHolder2;
import com.core.app.impl.holder.AppSmallHolder;
import com.core.app.impl.holder.BaseViewHolder;
import com.core.app.impl.holder.ConstraintHolder;
import com.core.app.impl.holder.PlaceholderHolder;
import com.core.app.impl.holder.TextItemHolder;
import com.core.app.impl.list.folder.ListItem;
import com.core.app.impl.list.folder.PrioritizedItem;
import com.core.app.impl.util.UiUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AppListAdapter extends RecyclerView.Adapter {

    private List<ListItem> items;
    private BaseViewHolder.OnItemClickListener itemClickListener;
    private BaseViewHolder.OnItemLongClickListener itemLongClickListener;
    private PrioritizedItem placeholderItem;
    /**
     * The header is put only by setItems. showPlaceholder, clearAllItems and the insert methods
     * never add it.
     */
    private PrioritizedItem header;

    private void clearItems() {
        if (items == null) {
            items = new ArrayList<>();
        } else {
            items.clear();
        }
    }

    private void ensureItems() {
        if (items == null) {
            items = new ArrayList<>();
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // An item's priority must be one of the values createHolder handles, because it is used
        // directly as the view type.
        return items.get(position).getPriority();
    }

    /**
     * This is a linear scan using equals. It returns the first match, and -1 for a null item, an
     * empty list or no match.
     */
    public int indexOfItem(ListItem item) {
        if (item == null) {
            return -1;
        }
        int index = -1;
        if (UiUtils.isNotEmpty(items)) {
            for (int i = 0; i < items.size(); i++) {
                ListItem listItem = items.get(i);
                if (item.equals(listItem)) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public PrioritizedItem createPlaceholder(String label) {
        return new PrioritizedItem(label);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        unbindHolder((BaseViewHolder) holder);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((BaseViewHolder) holder, position);
    }

    public void setItemClickListener(BaseViewHolder.OnItemClickListener clickListener) {
        this.itemClickListener = clickListener;
    }

    public void setItemLongClickListener(BaseViewHolder.OnItemLongClickListener longClickListener) {
        this.itemLongClickListener = longClickListener;
    }

    public void setPlaceholder(PrioritizedItem item) {
        placeholderItem = item;
    }

    /**
     * The header is kept and shown at the top of every list that setItems puts in afterwards.
     */
    public void setHeader(PrioritizedItem header) {
        this.header = header;
    }

    public void addItemAt(ListItem item, int position) {
        List<ListItem> list = new ArrayList<>();
        list.add(item);
        insertItems(list, position);
    }

    public void setItems(List<? extends ListItem> list) {
        // Lists are compared element by element, so a list equal to the current one changes
        // nothing. With a header set, items is [H, a, b], so setItems([a, b]) is not equal and the
        // list is rebuilt.
        if (list != null && list.equals(items)) {
            return;
        }
        // Null or empty input shows the placeholder in place of the list and drops the header too.
        if (!UiUtils.isNotEmpty(list)) {
            showPlaceholder();
            return;
        }
        clearItems();
        if (header != null) {
            items.add(header);
        }
        items.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Here position is the index after which the new items go. A negative position becomes -1, so
     * the items go in at index 0. With 5 items, position 2 inserts from index 3, while position 5
     * or more appends. The parameter items shadows the field, which is reached through this.items.
     */
    public void insertItems(List<? extends ListItem> items, int position) {
        ensureItems();
        if (position < 0) {
            position = -1;
        }
        if (position >= this.items.size()) {
            appendItems(items);
            return;
        }
        if (UiUtils.isNotEmpty(items)) {
            int size = items.size();
            this.items.addAll(position + 1, items);
            notifyItemRangeInserted(position + 1, size);
        } else {
            // An empty input adds the placeholder only if the list is still empty, and then
            // refreshes everything.
            ensurePlaceholder();
            notifyDataSetChanged();
        }
    }

    public void refreshItem(ListItem item) {
        int index = indexOfItem(item);
        if (index >= 0) {
            notifyItemChanged(index);
        }
    }

    /**
     * position advances only for kept items, so each notifyItemRemoved gets the index after the
     * earlier removals. For [a, b, c], removing a and c notifies 0 and then 1. The result is true
     * whenever both lists are non-empty, whether or not anything matched.
     */
    public boolean removeItems(List<? extends ListItem> selected) {
        boolean removed = false;
        if (UiUtils.isNotEmpty(items) && UiUtils.isNotEmpty(selected)) {
            Iterator<ListItem> it = items.iterator();
            int position = 0;
            while (it.hasNext()) {
                ListItem item = it.next();
                if (selected.contains(item)) {
                    it.remove();
                    notifyItemRemoved(position);
                    continue;
                }
                position++;
            }
            removed = true;
        }
        return removed;
    }

    /**
     * An unknown type leaves holder null, and the long-click listener is set only on a created
     * holder.
     */
    public BaseViewHolder createHolder(ViewGroup parent, int type) {
        BaseViewHolder holder = null;
        LayoutInflater li = LayoutInflater.from(parent.getContext());
        // view types come from ListItem.getPriority()
        switch (type) {
            case 1:
                holder = new PlaceholderHolder(itemClickListener, li.inflate(R.layout.holder_app_list_small, parent, false));
                break;
            case 10000:
                holder = new TextItemHolder(itemClickListener, li.inflate(R.layout.holder_empty, parent, false));
                break;
            case 500:
                holder = new AppSmallHolder(itemClickListener, li.inflate(R.layout.holder_apk_list_small, parent, false));
                break;
            case 20:
                holder = new AppGridHolder(itemClickListener, li.inflate(R.layout.holder_app_grid, parent, false));
                break;
            case 100:
                holder = new AdHolder(itemClickListener, li.inflate(R.layout.holder_fb_native_small, parent, false));
                break;
            case 1200:
                holder = new ConstraintHolder(itemClickListener, li.inflate(R.layout.holder_advanced_search_constrain, parent, false));
                break;
            case 1210:
                holder = new AddConditionHolder(itemClickListener, li.inflate(R.layout.holder_advanced_search_add, parent, false));
                break;
            case 1100:
                holder = new AppItemHolder2(itemClickListener, LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_scan_folder, parent, false));
                break;
        }
        if (holder != null) {
            holder.setLongClickListener(itemLongClickListener);
        }
        return holder;
    }

    /**
     * start is the old size, so the inserted range is reported exactly: 4 items appended to 10
     * notify positions 10 to 13.
     */
    public void appendItems(List<? extends ListItem> items) {
        ensureItems();
        if (UiUtils.isNotEmpty(items)) {
            int start = this.items.size();
            int size = items.size();
            this.items.addAll(items);
            notifyItemRangeInserted(start, size);
        } else {
            ensurePlaceholder();
            notifyDataSetChanged();
        }
    }

    /**
     * The list is left empty if no placeholder was set, and the header is not put back.
     */
    public void showPlaceholder() {
        clearItems();
        if (placeholderItem != null) {
            items.add(placeholderItem);
        }
        notifyDataSetChanged();
    }

    /**
     * This does nothing if the list was never created, and afterwards the list is empty with no
     * placeholder.
     */
    public void clearAllItems() {
        if (items != null) {
            items.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Positions outside the list are ignored.
     */
    public void removeItemAt(int position) {
        if (!UiUtils.isNotEmpty(items)) {
            return;
        }
        if (position >= 0 && position < items.size()) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * This returns the adapter's own list, so changes to it bypass the notify calls.
     */
    public List<ListItem> getItems() {
        return items;
    }

    /**
     * The result is null while the adapter has no items, and otherwise a new list that may be
     * empty.
     */
    public List<ListItem> getSelectedItems() {
        if (UiUtils.isNotEmpty(items)) {
            List<ListItem> list = new ArrayList<>();
            for (ListItem model : items) {
                if (model.isSelected()) {
                    list.add(model);
                }
            }
            return list;
        }
        return null;
    }

    /**
     * With no placeholder set, one with an empty label is created and kept for later calls.
     * Nothing is added if the list already has items.
     */
    public void ensurePlaceholder() {
        ensureItems();
        if (items.size() < 1) {
            if (placeholderItem == null) {
                placeholderItem = createPlaceholder("");
            }
            items.add(placeholderItem);
        }
    }

    public void unbindHolder(final BaseViewHolder holder) {
        // For the holders shown, release stops the thumbnail load, and AppSmallHolder also stops
        // its build-type task.
        holder.release();
    }

    public void bindHolder(final BaseViewHolder holder, int position) {
        holder.setItem(items.get(position));
    }
}
