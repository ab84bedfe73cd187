/*
 * A grid cell that reuses AppItemHolder's binding unchanged; the adapter pairs it with the grid
 * layout.
 */
package com.core.app.impl.holder;

import android.view.View;

public class AppGridHolder extends AppItemHolder {
    public AppGridHolder(OnItemClickListener listener, View view) {
        super(listener, view);
    }
}
