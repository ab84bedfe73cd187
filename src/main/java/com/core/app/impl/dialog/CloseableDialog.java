/*
 * Base class for bottom-anchored dialogs with an optional close button. onCreateDialog builds the
 * Dialog through the createDialog hook, then applies touch-outside cancelling and bottom gravity
 * from overridable flags. Subclasses that extend initViews and bindListeners must call super so
 * the close button and content view are bound and wired.
 */
package com.core.app.impl.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import app.util.getapk.R;

public abstract class CloseableDialog extends BaseDialog {
    public static int dialogCount = 1;
    protected ImageButton closeButton;


    @Override
    public void onViewCreated(View view,
                              Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Whether the dialog can be cancelled follows shouldShowFullWindow, which returns true
        // unless a subclass overrides it.
        setCancelable(shouldShowFullWindow());
    }

    @Override
    protected void initViews() {
        closeButton = findView(R.id.ib_close);
        contentView = findView(R.id.layout_content);
    }

    @Override
    protected void bindListeners() {
        // Layouts without an ib_close view simply get no close handling.
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    // Subclass hook, called after dismiss().
                    onCloseClicked();
                }
            });
        }
    }

    public boolean shouldShowFullWindow() {
        return true;
    }

    public boolean isFullWidth() {
        return true;
    }

    public boolean isCancelOnTouchOutside() {
        return false;
    }

    @Override
    public int getTheme() {
        return R.style.DialogFragmentBottomTheme;
    }

    protected void onCloseClicked() {
        //Sub-classes should override this method if necessary.
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Subclasses replace createDialog rather than onCreateDialog, so the window settings below
        // still apply to their Dialog.
        Dialog dialog = createDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(isCancelOnTouchOutside());
        // getWindow can be null, so the gravity is set only when a window exists.
        if (isFullWidth() && (dialog.getWindow() != null)) {
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.gravity = Gravity.BOTTOM;
            dialog.getWindow().setAttributes(params);
        }
        return dialog;
    }

    public Dialog createDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

}
