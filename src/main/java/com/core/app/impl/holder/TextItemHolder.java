/*
 * Shows a PrioritizedItem's description and, when it has one, its tag as a clickable action. Other
 * item types are stored without touching the views.
 */
package com.core.app.impl.holder;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import app.util.getapk.R;

import com.core.app.impl.list.folder.ListItem;
import com.core.app.impl.list.folder.PrioritizedItem;

public class TextItemHolder extends BaseViewHolder {

    private TextView contentText;
    private TextView actionText;

    public TextItemHolder(OnItemClickListener clickListener, View itemView) {
        super(clickListener, itemView);
    }

    @Override
    public void setItem(ListItem item) {
        super.setItem(item);
        if (item instanceof PrioritizedItem) {
            PrioritizedItem pItem = (PrioritizedItem) item;
            contentText.setText(item.getDescription());
            actionText.setText(pItem.getTag());
            // A null or empty tag removes the action text from the layout.
            actionText.setVisibility(TextUtils.isEmpty(pItem.getTag()) ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        contentText = findView(R.id.tv_content);
        actionText = findView(R.id.tv_action);
        // Only the action text is clickable, and it reports through the base onClick.
        actionText.setOnClickListener(this);
    }
}
