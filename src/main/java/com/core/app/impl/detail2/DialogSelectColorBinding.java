/*
 * Binding for the colour dialog. The constructor puts a click listener on each of six swatches,
 * each holding its own theme id, and the dialog later registers itself through setHandler. There
 * are no variables or observed fields, so the framework hooks do nothing or report false.
 */
package com.core.app.impl.detail2;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;

import app.util.getapk.R;

import com.core.app.impl.dialog.ColorPickerDialog;

/**
 * Data binding for the colour picker. Its one variable is the handler: a tap on swatch n calls
 * handler.onColorSelected(n), n being the theme id 1 to 6.
 */
public class DialogSelectColorBinding extends ViewDataBinding {

    /**
     * Order matters: index i belongs to theme id i + 1, matching the order of BaseActivity's
     * THEMES.
     */
    private static final int[] swatchIds = {R.id.view_color_1, R.id.view_color_2, R.id.view_color_3,
            R.id.view_color_4, R.id.view_color_5, R.id.view_color_6};

    private ColorPickerDialog handler;

    public DialogSelectColorBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        for (int i = 0; i < swatchIds.length; i++) {
            // Copied into a final local so each anonymous listener keeps its own id while the loop
            // variable moves on.
            final int themeId = i + 1;
            root.findViewById(swatchIds[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps before setHandler reach no one, as a generated binding's would.
                    if (handler != null) {
                        handler.onColorSelected(themeId);
                    }
                }
            });
        }
        // Stores this binding on the root view so the binding can later be retrieved from that
        // view.
        setRootTag(root);
    }

    public void setHandler(ColorPickerDialog handler) {
        this.handler = handler;
    }

    @Override
    protected void executeBindings() {
        // The listeners read the handler when tapped, so there is nothing to bind.
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    @Override
    public void invalidateAll() {
        // Schedules executeBindings, which has nothing to do here.
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
