/*
 * Common contract for list items: display text, priority, selection, parceling and ordering.
 */
package com.core.app.impl.list.folder;

import android.os.Parcelable;

public interface ListItem extends Parcelable, Comparable<ListItem> {

    String getLabel();

    void setSelected(boolean selected);

    String getDescription();

    int getPriority();

    boolean isSelected();
}
