package com.core.app.impl.view.action;

/**
 * Receives the entry tapped in a popup of ActionItems.
 */
public interface ActionItemClickedListener {
    /**
     * position is the index in the whole list, separators included.
     */
    void onActionItemClicked(int position, ActionItem item);
}
