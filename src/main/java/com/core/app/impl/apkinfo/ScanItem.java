/*
 * Describes one filter condition that also appears as a list item. Its type chooses which package
 * components AppEntry's filter reads, and its group places it among the condition groups that
 * filter combines. Its colour and display label serve presentation only.
 */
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
     * name is the text matched by AppEntry's filter; displayLabel is the text shown.
     */
    private String name;
    private int group;
    private int color;
    private int type;
    private CharSequence displayLabel;

    /**
     * Sets neither name nor group. Until setName is called, getNormalizedName returns "--", and
     * the group stays 0.
     */
    public ScanItem(int type, String displayLabel) {
        // color starts as the palette's colour at index 0 until setColor changes it.
        color = ColorPalette.getInstance().getColor(0);
        this.type = type;
        this.displayLabel = displayLabel;
    }

    public void setDisplayLabel(CharSequence displayLabel) {
        this.displayLabel = displayLabel;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public int getPriority() {
        return 1200;
    }

    public CharSequence getDisplayLabel() {
        return displayLabel;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    public int getGroup() {
        return group;
    }

    public int getType() {
        return type;
    }

    /**
     * Lowercases the name so the filter's substring test ignores case. A null or empty name
     * becomes "--".
     */
    public String getNormalizedName() {
        return TextUtils.isEmpty(name) ? "--" : name.toLowerCase();
    }

    public String getName() {
        return name;
    }
}
