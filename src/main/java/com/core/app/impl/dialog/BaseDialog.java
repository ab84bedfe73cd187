/*
 * Base DialogFragment that inflates the layout named by getLayoutId and then runs prepareData,
 * initViews and bindListeners in that order. This lets subclasses load data before building views
 * and attach listeners only after the views exist. findView looks up views in the inflated root,
 * and showSnackbar shows black snackbars with white text on that root.
 */
package com.core.app.impl.dialog;

import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.util.getapk.R;

public abstract class BaseDialog extends DialogFragment {

    protected View rootView;
    protected View contentView;

    public abstract int getLayoutId();

    protected abstract void initViews();

    protected abstract void bindListeners();

    /**
     * Optional hook that runs before initViews.
     */
    protected void prepareData() {

    }

    @Override
    public int getTheme() {
        return R.style.DialogFragmentTheme;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                               Bundle savedInstanceState) {
        // attachToRoot is false because the DialogFragment adds the returned view itself.
        rootView = inflater.inflate(getLayoutId(), container, false);
        prepareData();
        initViews();
        bindListeners();
        return rootView;
    }

    /**
     * Returns null before onCreateView has inflated the root. The result is cast to whatever view
     * type the caller expects.
     */
    public <T extends View> T findView(int id) {
        if (rootView != null) {
            return rootView.findViewById(id);
        }
        return null;
    }

    /**
     * An indefinite snackbar with an OK action stays up until the user taps OK.
     */
    public void showMessage(CharSequence message) {
        showSnackbar(message, Snackbar.LENGTH_INDEFINITE, true, null);
    }

    public void showSnackbar(CharSequence message, int duration, boolean hasAction,
                             View.OnClickListener clickListener) {
        if (rootView == null) {
            return;
        }

        Snackbar snackbar = Snackbar.make(rootView, message, duration);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(Color.BLACK);

        // snackbar_text is the message view inside the design library's Snackbar layout, and the
        // null check makes the text colouring optional.
        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
        if(textView != null) {
            textView.setTextColor(Color.WHITE);
        }

        if (hasAction) {
            if (clickListener == null) {
                // A no-op listener still gives the snackbar its OK button, and tapping a Snackbar
                // action dismisses the snackbar.
                clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // do nothing
                    }
                };
            }
            snackbar.setAction("OK", clickListener);
        }
        snackbar.show();
    }

}
