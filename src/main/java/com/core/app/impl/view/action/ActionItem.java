/*
 * Holds one popup-menu or quick-action entry. Its icon comes either as a Drawable or as a resource
 * id, depending on which constructor built it, and the other icon field keeps its default of null
 * or 0. Only the icon and the title can be changed after construction.
 */
package com.core.app.impl.view.action;

import android.graphics.drawable.Drawable;

/**
 * One entry of a popup menu or a quick-action button. Id -1 marks a separator.
 */
public class ActionItem {
    private int id;
    private int iconRes;
    private Drawable icon;
    private String title;

    public ActionItem(int id, Drawable icon, String title) {
        this.id = id;
        this.icon = icon;
        this.title = title;
    }

    public ActionItem(int id, int iconRes, String title) {
        this.id = id;
        this.iconRes = iconRes;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    /**
     * The same value as getId.
     */
    public int getItemId() {
        return id;
    }

    public int getIconRes() {
        return iconRes;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
