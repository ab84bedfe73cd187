/*
 * List item with an optional tag and a default priority.
 */
package com.core.app.impl.list.folder;

public class PrioritizedItem extends BaseItem {

    private String tag;

    public PrioritizedItem() {
    }

    public PrioritizedItem(String description) {
        this.description = description;
    }

    /**
     * A priority of zero or below reads as 10000, so setPriority(0) gives 10000 and setPriority(5)
     * gives 5.
     */
    @Override
    public int getPriority() {
        return priority > 0 ? priority : 10000;
    }

    public String getTag() {
        return tag;
    }

}
