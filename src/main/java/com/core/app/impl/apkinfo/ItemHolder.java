/*
 * Gathers list items over several addItems calls into one list, which callers read directly
 * through getItems.
 */
package com.core.app.impl.apkinfo;

import com.core.app.impl.list.folder.ListItem;

import java.util.ArrayList;
import java.util.List;

public class ItemHolder {
    private List<ListItem> items;

    public void addItems(List<? extends ListItem> inItems) {
        // A null argument discards everything gathered so far, so hasItems turns false until items
        // are added again.
        if (inItems == null) {
            items = null;
            return;
        }
        if (items == null) {
            items = new ArrayList<>();
        }
        items.addAll(inItems);
    }

    public boolean hasItems() {
        return items != null &&
                items.size() > 0;
    }

    public List<ListItem> getItems() {
        return items;
    }
}
