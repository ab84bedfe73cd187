/*
 * Binds the add and or buttons of a row after the base views are found, and registers this holder
 * as the click listener of both buttons.
 */
package com.core.app.impl.holder;

import android.view.View;

import app.util.getapk.R;

public class AddConditionHolder extends BaseViewHolder {

    private View addButton;
    private View orButton;

    public AddConditionHolder(OnItemClickListener listener, View view) {
        super(listener, view);
    }

    @Override
    protected void initViews() {
        super.initViews();
        addButton = findView(R.id.btn_add);
        orButton = findView(R.id.btn_or);
        addButton.setOnClickListener(this);
        orButton.setOnClickListener(this);
    }
}
