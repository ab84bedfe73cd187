/*
 * Base fragment whose helpers all work through rootView, which subclasses set when they inflate.
 * Until it is set, findViewInRoot returns null and the keyboard helpers do nothing.
 */
package com.core.app.impl.detail;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Base class of the list fragments. Subclasses keep their inflated layout in rootView.
 */
public abstract class BaseFragment extends Fragment {

    protected View rootView;

    /**
     * Returns null until rootView is set.
     */
    protected View findViewInRoot(int id) {
        return rootView == null ? null : rootView.findViewById(id);
    }

    protected void hideKeyboard() {
        if (rootView == null) {
            return;
        }
        // Every view of the window carries the same token, so the root's works for the focus too.
        getInputMethodManager().hideSoftInputFromWindow(rootView.getWindowToken(), 0);
    }

    /**
     * Shows the keyboard for the view that just took focus, e.g. the search box.
     */
    protected void showKeyboard() {
        if (rootView == null) {
            return;
        }
        // findFocus searches only rootView's subtree. With no focused view the root itself is
        // passed, and SHOW_IMPLICIT asks for the keyboard as if it had not been explicitly
        // requested by the user.
        View focused = rootView.findFocus();
        getInputMethodManager().showSoftInput(focused != null ? focused : rootView,
                InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Reached only after the rootView null checks in the helpers above. Calling it without them
     * would throw.
     */
    private InputMethodManager getInputMethodManager() {
        return (InputMethodManager) rootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
