/*
 * A dialog fragment that inflates a data-bound color layout, sets itself as that layout's handler,
 * and when a theme id is chosen closes itself and then asks the application to apply that theme.
 */
package com.core.app.impl.dialog;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.util.getapk.R;

import com.core.app.impl.CoreApplication;
import com.core.app.impl.detail2.DialogSelectColorBinding;
import com.core.app.impl.settings.AppSettings;

public class ColorPickerDialog extends CloseableDialog {

    private DialogSelectColorBinding binding;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is not attached to the container here; the dialog returns the root view
        // itself.
        binding = DataBindingUtil.inflate(inflater, getLayoutId(), container, false);
        rootView = binding.getRoot();
        prepareData();
        initViews();
        bindListeners();
        binding.setHandler(this);
        return rootView;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_select_color;
    }

    public void onColorSelected(int themeId) {
        dismiss();
        // Only theme ids 1 to 6 are accepted
        if (themeId < 1) {
            return;
        } else if (themeId > 6) {
            return;
        }
        // Choosing the theme already in use returns here, so applyTheme runs only for a real
        // change within ids 1 to 6.
        if (themeId == AppSettings.getInstance().getTheme()) {
            return;
        }
        CoreApplication application = (CoreApplication) getActivity().getApplication();
        application.applyTheme(themeId);
    }
}
