package com.core.app.impl.apkinfo;

import android.text.TextUtils;

import com.core.app.impl.list.folder.BaseItem;
import com.core.app.impl.support.ColorPalette;

/**
 * Define an scanned item.
 */
@SuppressWarnings("unused")
public class ScanItem extends BaseItem {
    /**
     * name is the text matched by AppEntry's filter; label2 is the text shown.
     */
    private String name;
    private int count;
    private int rank;
    private int type;
    private CharSequence label2;

    public ScanItem(int type, String label2) {
        // rank starts as the palette's colour at index 0 until setRank changes it.
        rank = ColorPalette.getInstance().getColor(0);
        this.type = type;
        this.label2 = label2;
    }

    public void setLabel(CharSequence label2) {
        this.label2 = label2;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public int getPriority() {
        return 1200;
    }

    public CharSequence getLabel2() {
        return label2;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public int getRank() {
        return rank;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public int getType() {
        return type;
    }

    /**
     * Null or empty names become "--"; other names are lowercased for case-insensitive matching.
     */
    public String getNormalizedName() {
        return TextUtils.isEmpty(name) ? "--" : name.toLowerCase();
    }

    public String getName() {
        return name;
    }
}
