/*
 * Represents a node in a checkable, expandable tree of names, where a child sits under a node
 * whose name is its prefix. Selection is the allChecked flag. refreshChecked recomputes
 * allChecked, anyChecked and the selectedChildren list from the selection of allChildren. Parent,
 * depth, visibility, expansion and allChildren are transient and are not parcelled, so after
 * deserialization or unparcelling they keep their defaults until set again. Name, the three flags
 * and selectedChildren survive both.
 */
package com.core.app.impl.apkinfo;

import android.os.Parcel;
import android.os.Parcelable;

import com.core.app.impl.list.folder.BaseItem;
import com.core.app.impl.util.UiUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TreeNode extends BaseItem implements Serializable {
    public static final Parcelable.Creator<TreeNode> CREATOR = new TreeNodeCreator();

    private String name;
    private boolean allChecked;
    private boolean expandable;
    private boolean anyChecked;
    private transient TreeNode parent;
    private transient boolean visible;
    private transient boolean expanded;
    private transient int depth;
    private transient List<TreeNode> allChildren;
    private List<TreeNode> selectedChildren;

    /**
     * Reads in the order writeToParcel writes: BaseItem's part, name, the three flags as bytes,
     * then the selected children, each parcelled the same way.
     */
    protected TreeNode(Parcel in) {
        super(in);
        name = in.readString();
        allChecked = in.readByte() != 0;
        expandable = in.readByte() != 0;
        anyChecked = in.readByte() != 0;
        selectedChildren = in.createTypedArrayList(TreeNode.CREATOR);
    }

    public TreeNode() {
        super();
    }

    @Override
    public int getPriority() {
        return 1100;
    }

    public void setAllChildren(List<TreeNode> children) {
        allChildren = children;
    }

    /**
     * Sets only this node's flag. Children and selectedChildren are not changed, and a later
     * refreshChecked with children present overwrites the flag.
     */
    @Override
    public void setSelected(boolean selected) {
        this.allChecked = selected;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Accepts a non-empty name that starts with this node's name and is not already in
     * selectedChildren, matched by name. Example: for a node named "com.a", "com.a.b" is accepted
     * unless already selected, and so is "com.ab", since the test is a plain string prefix.
     */
    public boolean canAdd(TreeNode item) {
        if (item == null || item.getName() == null) {
            return false;
        }
        if (item.getName()
                .length() < 1) {
            return false;
        }
        if (!item.getName()
                .startsWith(name)) {
            return false;
        }
        if (!UiUtils.isNotEmpty(selectedChildren)) {
            return true;
        } else {
            return !selectedChildren.contains(item);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(name);
        dest.writeByte((byte) (allChecked ? 1 : 0));
        dest.writeByte((byte) (expandable ? 1 : 0));
        dest.writeByte((byte) (anyChecked ? 1 : 0));
        dest.writeTypedList(selectedChildren);
    }

    private static class TreeNodeCreator implements Parcelable.Creator<TreeNode> {
        @Override
        public TreeNode createFromParcel(Parcel in) {
            return new TreeNode(in);
        }

        @Override
        public TreeNode[] newArray(int size) {
            return new TreeNode[size];
        }
    }

    /**
     * Nodes are equal by name alone, which the contains and remove calls on selectedChildren rely
     * on. A node whose name is null equals nothing, not even itself.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TreeNode)) {
            return false;
        }
        TreeNode n = (TreeNode) o;
        if (n.getName() == null) {
            return false;
        }
        if (n.getName().equals(getName())) {
            return true;
        }
        return false;
    }

    public String getName() {
        return name;
    }

    public boolean isExpandable() {
        return expandable;
    }

    public boolean isAnyChecked() {
        return anyChecked;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public boolean isVisible() {
        return visible;
    }

    public List<TreeNode> getAllChildren() {
        return allChildren;
    }

    public int getDepth() {
        return depth;
    }

    public TreeNode getParent() {
        return parent;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setExpandable(boolean expandable) {
        this.expandable = expandable;
    }

    public void setAnyChecked(boolean anyChecked) {
        this.anyChecked = anyChecked;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public void setParent(TreeNode parent) {
        this.parent = parent;
    }

    /**
     * Example: with child A selected and child B not, anyChecked becomes true and allChecked
     * false, A is added once and B is removed. With no children, anyChecked becomes false and
     * allChecked is left as it was.
     */
    public void refreshChecked() {
        if (selectedChildren == null) {
            selectedChildren = new ArrayList<>();
        }
        anyChecked = false;
        if (UiUtils.isNotEmpty(allChildren)) {
            boolean checked = true;
            for (TreeNode treeNode : allChildren) {
                if (treeNode.isSelected()) {
                    anyChecked = true;
                    if (!selectedChildren.contains(treeNode)) {
                        selectedChildren.add(treeNode);
                    }
                } else if (!treeNode.isSelected()) {
                    selectedChildren.remove(treeNode);
                    checked = false;
                }
            }
            allChecked = checked;
        }
    }

    /**
     * Only ever sets anyChecked to true, when some child's name starts with this node's name,
     * whatever that child's selection; it never clears the flag.
     */
    public void detectPrefixChildren(List<TreeNode> children) {
        if (UiUtils.isNotEmpty(children)) {
            for (TreeNode t : children) {
                if (t.getName().startsWith(getName())) {
                    anyChecked = true;
                    break;
                }
            }
        }
    }

    @Override
    public boolean isSelected() {
        return allChecked;
    }
}
