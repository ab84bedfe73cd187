/*
 * Parcelable list item holding a title, label, description, order, priority and selected flag, all
 * written to and read from a Parcel in one fixed order.
 */
package com.core.app.impl.list.folder;

import android.os.Parcel;
import android.os.Parcelable;

public class BaseItem implements ListItem {

    public static final Creator<BaseItem> CREATOR = new Creator<BaseItem>() {
        @Override
        public BaseItem createFromParcel(Parcel source) {
            return new BaseItem(source);
        }

        @Override
        public BaseItem[] newArray(int size) {
            return new BaseItem[size];
        }
    };

    private boolean selected;

    protected int order;
    protected int priority;

    protected String title;
    protected String label;

    protected String description;

    public BaseItem() {

    }

    /**
     * Reads fields in the order writeToParcel writes them: title, label, order, description,
     * priority, selected. Changing one side without the other misreads every later field.
     */
    protected BaseItem(Parcel in) {
        title = in.readString();
        label = in.readString();
        order = in.readInt();
        description = in.readString();
        priority = in.readInt();

        selected = in.readByte() != 0;
    }
    /**
     * Every pair compares equal unless a subclass overrides this, so a sort keeps the existing
     * order only if the sort is stable.
     */
    public int compareItems(ListItem another) {
        return 0;
    }

    @Override
    public String getLabel() {
        return label;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public int compareTo(ListItem o) {
        return compareItems(o);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(label);
        dest.writeInt(order);
        dest.writeString(description);
        dest.writeInt(priority);

        // The flag is written as a single byte, 1 for true, and read back as true for any nonzero
        // byte.
        dest.writeByte((byte) (selected ? 1 : 0));
    }

}
