/*
 * Binding with no variables whose only state is a dirty flag. The flag starts true; markDirty and
 * invalidateAll set it and schedule a rebind, and executeBindings clears it.
 */
package com.core.app.impl.detail2;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;

/**
 * Data binding for the loading layout that the app detail screen includes. It declares no
 * variables; it only keeps the dirty state that the including binding asks about.
 */
public class LoadingLayoutBinding extends ViewDataBinding {

    /**
     * Starts true, so hasPendingBindings reports pending work until the first executeBindings has
     * run.
     */
    private boolean dirty = true;

    public LoadingLayoutBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        setRootTag(root);
    }

    @Override
    protected void executeBindings() {
        // Every read and write of dirty locks this, so a change made on one thread is seen on
        // another.
        synchronized (this) {
            dirty = false;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return dirty;
        }
    }

    @Override
    public void invalidateAll() {
        markDirty();
    }

    public void markDirty() {
        synchronized (this) {
            dirty = true;
        }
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
