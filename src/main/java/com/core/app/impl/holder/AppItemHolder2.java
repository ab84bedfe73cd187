/*
 * Renders one tree node in a list row: a checkbox for its selection, its name or label, an expand
 * arrow or a loading bar, and a left indent that grows with depth. Clicks on the row or on the
 * checkbox go to the shared click listener.
 */
package com.core.app.impl.holder;

import android.graphics.Paint;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.util.getapk.R;

import com.core.app.impl.apkinfo.TreeNode;
import com.core.app.impl.list.folder.ListItem;

public class AppItemHolder2 extends BaseViewHolder {

    private TextView nameText;
    private ImageView navIcon;
    private ProgressBar loadingBar;
    private CheckBox checkBox;

    public AppItemHolder2(OnItemClickListener clickListener, View itemView) {
        super(clickListener, itemView);
    }

    /**
     * The loading bar shows while the node is expanded, and the arrow shows only for a collapsed
     * node that can expand, so at most one of the two is visible.
     */
    private void updateIndicators(TreeNode node) {
        setViewVisible(loadingBar, node.isExpanded());
        setViewVisible(navIcon, !node.isExpanded() && node.isExpandable());
    }

    private void rotateNavIcon(boolean visible) {
        if (navIcon.getVisibility() != View.VISIBLE) return;

        navIcon.setRotation(visible ? 90 : 0);
    }

    /**
     * Left padding is depth times margin_normal and right padding is one margin. With a 16px
     * margin, depth 2 gives 32px on the left and 16px on the right.
     */
    private void setIndent(int indentLevel) {
        int indentSize = itemView.getResources().getDimensionPixelOffset(R.dimen.margin_normal);
        itemView.setPadding(indentLevel * indentSize, 0, indentSize, 0);
    }

    public void setViewVisible(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void setItem(ListItem item) {
        super.setItem(item);
        if (item instanceof TreeNode) {
            TreeNode node = (TreeNode) item;
            boolean isChecked = node.isSelected();
            checkBox.setChecked(isChecked);

            boolean isNodeExpandable = node.isExpandable();
            boolean isAnyChecked = isChecked || node.isAnyChecked();
            // An expandable node is underlined when it or node.isAnyChecked() reports a check.
            // Only the underline bit is changed, so other paint flags are kept.
            if (isAnyChecked && isNodeExpandable) {
                nameText.setPaintFlags(nameText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            } else {
                nameText.setPaintFlags(nameText.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
            }

            // Root nodes show their name and deeper nodes show their label.
            if (node.getDepth() == 0) {
                nameText.setText(node.getName());
            } else {
                nameText.setText(node.getLabel());
            }

            updateIndicators(node);
            rotateNavIcon(node.isVisible());
            setIndent(node.getDepth());
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        nameText = findView(R.id.tv_name);
        navIcon = findView(R.id.iv_nav);
        loadingBar = findView(R.id.pb_loading);
        checkBox = findView(R.id.chk_box_selected);
        itemView.setOnClickListener(this);
        checkBox.setOnClickListener(this);
    }
}
