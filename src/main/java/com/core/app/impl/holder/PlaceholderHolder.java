/*
 * Row holder that behaves exactly like AppItemHolder and adds nothing of its own.
 */
package com.core.app.impl.holder;

import android.view.View;

public class PlaceholderHolder extends AppItemHolder {

    public PlaceholderHolder(BaseViewHolder.OnItemClickListener clickListener, View itemView) {
        super(clickListener, itemView);
    }

}
