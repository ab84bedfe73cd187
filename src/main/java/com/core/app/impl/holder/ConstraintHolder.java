/*
 * Shows one advanced-search condition held in a ScanItem: its label, an editable value and a group
 * color. Every edit of the value is written back into the bound item's name, so the item always
 * holds what the field shows.
 */
package com.core.app.impl.holder;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import app.util.getapk.R;

import com.core.app.impl.list.folder.ListItem;
import com.core.app.impl.apkinfo.ScanItem;

public class ConstraintHolder extends BaseViewHolder {

    private TextView conditionView;
    private AutoCompleteTextView valueView;
    private View colorView;
    private View removeButton;

    public ConstraintHolder(OnItemClickListener listener, View view) {
        super(listener, view);
    }

    @Override
    public void setItem(ListItem item) {
        super.setItem(item);
        if (item instanceof ScanItem) {
            ScanItem scanItem = (ScanItem) item;
            conditionView.setText(scanItem.getDisplayLabel());
            // setText here also fires the watcher added in initViews, which writes the same text
            // back through getItem().
            valueView.setText(scanItem.getName());
            colorView.setBackgroundColor(scanItem.getColor());
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        conditionView = findView(R.id.tv_condition);
        valueView = findView(R.id.auto_tv_value);
        colorView = findView(R.id.view_group_color);
        removeButton = findView(R.id.ib_remove);
        // Taps on the condition label and on the remove button both go to this holder's click
        // handling.
        conditionView.setOnClickListener(this);
        removeButton.setOnClickListener(this);
        // Only afterTextChanged acts. It casts getItem() to ScanItem, so this holder must only be
        // bound to ScanItem rows.
        valueView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                ((ScanItem) getItem()).setName(valueView.getText().toString());
            }
        });
    }
}
