/*
 * Shows storage folders as an expandable check tree and saves the checked set. After activity
 * creation a reload task builds the storage roots, checks them against the saved list and installs
 * them in the adapter. Tapping a row expands or collapses it, scanning its subdirectories on a
 * background task the first time; tapping the checkbox checks the row, and for expandable rows all
 * loaded descendants, then refreshes each ancestor's state. Done collects checked rows, drops
 * those related to a folder already kept, saves the result, raises a changed flag and closes. The
 * adapter, the node flags, the saved list and the single load task are shared across these steps.
 */
package com.core.app.impl.dialog;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import app.util.getapk.R;

import com.core.app.impl.apkinfo.TreeNode;
import com.core.app.impl.list2.AppListAdapter;
import com.core.app.impl.list.folder.ListItem;
import com.core.app.impl.list.folder.PrioritizedItem;
import com.core.app.impl.holder.AppItemHolder2;
import com.core.app.impl.holder.BaseViewHolder;
import com.core.app.impl.settings.AppSettings;
import com.core.app.impl.support.ApkDataHolder;
import com.core.app.impl.support.StorageApkExporter;
import com.core.app.impl.util.MediaFiles;
import com.core.app.impl.util.UiUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FolderSelectDialog extends CloseableDialog implements BaseViewHolder.OnItemClickListener {

    private AppListAdapter adapter;
    /**
     * Roots built by loadFolders on a background thread and handed to the adapter by a reload.
     */
    private List<TreeNode> allFolders;
    /**
     * At most one load runs; starting another cancels this one.
     */
    private AsyncTask<Void, Void, List<TreeNode>> loadTask;
    /**
     * Every node expanded through expandFolder is added here.
     */
    private Set<TreeNode> expandedFolders = new HashSet<>();
    private RecyclerView recyclerView;
    private View doneButton;
    private FolderSelectListener listener;
    /**
     * Saved folder list from settings; subfolder scans use it to pre-check and mark nodes.
     */
    private List<TreeNode> selectedFolders;

    /**
     * The expanded flag is set only while a load for this node is running, so taps then are
     * ignored. Loaded children toggle between collapse and expand by the visible flag; a node with
     * no loaded children starts a scan instead, including one whose earlier scan found none.
     */
    private void toggleFolder(TreeNode item) {
        if (item.isExpanded()) {
            return;
        }
        List<TreeNode> subFolders = item.getAllChildren();
        if (UiUtils.isNotEmpty(subFolders)) {
            boolean currentVisibility = item.isVisible();
            item.setVisible(!currentVisibility);
            if (currentVisibility) {
                collapseRecursive(item);
            } else {
                expandFolder(item, subFolders);
            }
        } else {
            loadFolderChildren(item);
        }
    }

    /**
     * Stores the children, refreshes the parent row and inserts the children at the parent's
     * adapter index.
     */
    private void expandFolder(TreeNode item, List<TreeNode> subFolders) {
        item.setAllChildren(subFolders);
        expandedFolders.add(item);
        adapter.refreshItem(item);
        adapter.insertItems(subFolders, adapter.indexOfItem(item));
    }

    /**
     * Covers only loaded descendants; unloaded ones get the state when scanned, through the parent
     * check in scanSubfolders. Each child is set here and then its own subtree again by recursion;
     * finally the node recomputes its checked state from its children.
     */
    private void setCheckedRecursive(TreeNode item, boolean isChecked) {
        item.setSelected(isChecked);
        adapter.refreshItem(item);
        List<TreeNode> childList = item.getAllChildren();
        if (UiUtils.isNotEmpty(childList)) {
            for (TreeNode child : childList) {
                child.setSelected(isChecked);
                adapter.refreshItem(child);
                List<TreeNode> subChildren = child.getAllChildren();
                if (UiUtils.isNotEmpty(subChildren)) {
                    setCheckedRecursive(child, isChecked);
                }
            }

            item.refreshChecked();
        }
    }

    /**
     * Depth-first; returns true at the first checked folder anywhere in the loaded tree, skipping
     * items that are not folders.
     */
    private boolean hasCheckedFolder(List<? extends ListItem> items) {
        if (UiUtils.isNotEmpty(items)) {
            for (ListItem item : items) {
                if (item instanceof TreeNode) {
                    TreeNode folderItem = (TreeNode) item;
                    if (folderItem.isSelected()) {
                        return true;
                    }
                    if (hasCheckedFolder(folderItem.getAllChildren())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Runs on the load task's worker thread. The saved list is read before the context check, so
     * selectedFolders is set even when the dialog is detached and no roots load.
     */
    private void loadFolders() {
        allFolders = new ArrayList<>();
        List<TreeNode> savedFolders;
        selectedFolders = savedFolders = AppSettings.getInstance().loadList(getActivity());
        if (getContext() == null) {
            return;
        }
        boolean hasSavedFolders = UiUtils.isNotEmpty(savedFolders);
        List<TreeNode> roots = new StorageApkExporter(getContext()).findStorageRoots();
        if (UiUtils.isNotEmpty(roots)) {
            // Without saved folders every root is selected; otherwise only saved roots are,
            // and roots holding a saved subfolder are marked as partly checked.
            loop:
            for (TreeNode root : roots) {
                if (hasSavedFolders) {
                    for (TreeNode item : savedFolders) {
                        if (item.getName().equals(root.getName())) {
                            root.setSelected(true);
                            continue loop;
                        } else if (item.getName().startsWith(root.getName())) {
                            root.setAnyChecked(true);
                            continue loop;
                        }
                    }
                    // A root matching no saved entry stays unchecked.
                    continue;
                }
                root.setSelected(true);
            }
        }
        allFolders.addAll(roots);
    }

    @SuppressLint("StaticFieldLeak")
    private void confirmSelection() {
        // With nothing checked, a message is shown and Done is re-enabled, since its click handler
        // disabled it.
        if (!hasCheckedFolder(adapter.getItems())) {
            showMessage(getString(R.string.msg_scan_folder_not_selected));
            doneButton.setEnabled(true);
            return;
        }
        new AsyncTask<Void, Void, Boolean>() {
            protected Boolean confirmInBackground(Void... params) {
                List<TreeNode> resultList = new ArrayList<>();
                List<? extends ListItem> items = adapter.getItems();
                // Walks rows in adapter order; a checked folder is skipped when
                // MediaFiles.isParentDirectory links it to one already kept, so no kept folder is
                // related that way to another.
                for (int i = 0; i < items.size(); i++) {
                    ListItem item = items.get(i);
                    if (item instanceof TreeNode && item.isSelected()) {
                        TreeNode checkedItem = (TreeNode) item;
                        String path = checkedItem.getName();
                        boolean ignored = false;
                        for (TreeNode topItem : resultList) {
                            if (MediaFiles.isParentDirectory(path, topItem.getName())) {
                                ignored = true;
                            }
                        }
                        if (!ignored) {
                            resultList.add(checkedItem);
                        }
                    }
                }
                // Saving needs a context, so it happens only while the dialog is attached.
                if (isAdded()) {
                    AppSettings.getInstance().saveList(getContext(), resultList);
                }
                return true;
            }

            protected void onConfirmResult(Boolean result) {
                if (!isAdded()) {
                    return;
                }
                // confirmInBackground always returns true, so while attached the flag is raised,
                // Done is re-enabled and the dialog is dismissed.
                ApkDataHolder.getInstance().putFlag("key_data_folder_changed", true);
                if (result) {
                    doneButton.setEnabled(true);
                    dismiss();
                }
            }

            @Override
            protected Boolean doInBackground(Void... voids) {
                return confirmInBackground(voids);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                onConfirmResult(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Flips one row's check and updates its ancestors.
     */
    private void toggleSelection(TreeNode folderItem) {
        folderItem.setSelected(!folderItem.isSelected());
        adapter.refreshItem(folderItem);
        updateParent(folderItem);
    }

    /**
     * A reload rebuilds the roots. A null node without reload does nothing. Any pending load is
     * cancelled first, so its onPostExecute never runs and only the latest result reaches the
     * adapter; its onCancelled clears its node's expanded flag.
     */
    private void loadChildren(final TreeNode node, final boolean reload) {
        if (node == null && !reload) {
            return;
        }
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }
        loadTask = new AsyncTask<Void, Void, List<TreeNode>>() {
            @Override
            protected List<TreeNode> doInBackground(Void... params) {
                return loadChildrenInBackground(params);
            }

            @Override
            protected void onPostExecute(List<TreeNode> nodes) {
                onLoaded(nodes);
            }

            @Override
            protected void onPreExecute() {
                // Marks the node as loading so toggleFolder ignores further taps on it.
                if (node != null) {
                    node.setExpanded(true);
                    adapter.refreshItem(node);
                }
            }

            @Override
            protected void onCancelled() {
                // A newer load replaced this one: the node is free to be opened again.
                if (node != null) {
                    node.setExpanded(false);
                    adapter.refreshItem(node);
                }
            }

            protected List<TreeNode> loadChildrenInBackground(Void... params) {
                if (reload) {
                    try {
                        // A reload waits 250 ms first; an interrupt from cancel is printed and the
                        // load still continues.
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    loadFolders();
                    return allFolders;
                }
                return scanSubfolders(node);
            }

            protected void onLoaded(List<TreeNode> nodes) {
                if (!isAdded()) {
                    return;
                }
                // A reload installs the warning header and the rebuilt roots.
                if (reload) {
                    adapter.setHeader(new PrioritizedItem(getString(R.string.msg_warning_no_sd_card)));
                    adapter.setItems(allFolders);
                }
                if (node != null) {
                    // Clears the loading flag and stores the result, even when it is null.
                    node.setExpanded(false);
                    node.setAllChildren(nodes);
                    // Rows are inserted only for a root or a node whose parent is still expanded;
                    // an empty result leaves the node collapsed.
                    if (node.getParent() == null || node.getParent().isVisible()) {
                        node.setVisible(UiUtils.isNotEmpty(nodes));
                        expandFolder(node, nodes);
                    }
                }
            }
        };
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Recurses up to the root, recomputing and redrawing each ancestor's checked state.
     */
    private void updateParent(TreeNode child) {
        if (child.getParent() != null) {
            child.getParent().refreshChecked();
            adapter.refreshItem(child.getParent());
            updateParent(child.getParent());
        }
    }

    private void loadFolderChildren(TreeNode folderItem) {
        loadChildren(folderItem, false);
    }

    private List<TreeNode> scanSubfolders(TreeNode parent) {
        // Returns null for a nameless or unreadable folder, and an empty list when listing fails.
        if (parent == null || parent.getName() == null) {
            return null;
        }
        File fileRoot = new File(parent.getName());
        if (!fileRoot.canRead()) {
            return null;
        }
        List<TreeNode> childList = new ArrayList<>();
        File[] subDirs = fileRoot.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory();
            }
        });
        List<TreeNode> checkedFolders = selectedFolders;
        if (subDirs != null) {
            if (subDirs.length > 0) {
                for (File subDir : subDirs) {
                    TreeNode node = new TreeNode();
                    node.setParent(parent);
                    node.setName(subDir.getAbsolutePath());
                    node.setLabel(subDir.getName());
                    node.setExpandable(MediaFiles.hasSubdirectories(subDir));
                    node.setDepth(parent.getDepth() + 1);
                    // A child starts checked when the parent is checked and canAdd allows it, or
                    // when the saved list contains it.
                    node.setSelected((parent.isSelected() && parent.canAdd(node))
                            || (UiUtils.isNotEmpty(checkedFolders) && checkedFolders.contains(node)));
                    node.detectPrefixChildren(checkedFolders);
                    childList.add(node);
                }
            }
        }
        // Sorted by full path ignoring case; for example "/x/alpha" comes before "/x/Beta".
        Collections.sort(childList, new Comparator<TreeNode>() {
            @Override
            public int compare(TreeNode lhs, TreeNode rhs) {
                if (lhs == null) {
                    if (rhs == null) {
                        return 0;
                    }
                    return -1;
                } else {
                    String lhsName = lhs.getName();
                    if (lhsName == null) {
                        return -1;
                    }
                    String rhsName = rhs.getName();
                    if (rhsName == null) {
                        return 1;
                    }
                    return lhsName.toLowerCase().compareTo(rhsName.toLowerCase());
                }
            }
        });
        return childList;
    }

    /**
     * Removes descendants deepest first, then this node's own children, and marks it collapsed;
     * the children stay stored, so expanding again needs no rescan.
     */
    private void collapseRecursive(TreeNode folderItem) {
        List<TreeNode> subFolders = folderItem.getAllChildren();
        if (UiUtils.isNotEmpty(subFolders)) {
            for (TreeNode child : subFolders) {
                collapseRecursive(child);
            }
        }
        adapter.removeItems(folderItem.getAllChildren());
        folderItem.setVisible(false);
        adapter.refreshItem(folderItem);
    }

    @Override
    public boolean onItemClick(View v, BaseViewHolder holder) {
        if (holder instanceof AppItemHolder2) {
            TreeNode folderItem = (TreeNode) holder.getItem();
            int id = v.getId();
            if (id == R.id.chk_box_selected) {
                if (folderItem.isExpandable()) {
                    setCheckedRecursive(folderItem, !folderItem.isSelected());
                    updateParent(folderItem);
                } else {
                    toggleSelection(folderItem);
                }
                return true;
            } else if (id == R.id.layout_content) {
                if (folderItem.isExpandable()) {
                    toggleFolder(folderItem);
                } else {
                    toggleSelection(folderItem);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_music_folder;
    }

    @Override
    protected void initViews() {
        super.initViews();
        doneButton = findView(R.id.ib_done);
        recyclerView = findView(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        // Change animations are off so refreshItem redraws rows in place without a crossfade.
        itemAnimator.setSupportsChangeAnimations(false);
        recyclerView.setItemAnimator(itemAnimator);
        adapter = new AppListAdapter();
        adapter.setItemClickListener(this);
        // Gets allFolders as it stands; the reload's onLoaded later sets the rebuilt list.
        adapter.setItems(allFolders);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once to block repeat taps while the selection saves.
                v.setEnabled(false);
                confirmSelection();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load is a reload with no node, which builds the roots.
        loadChildren(null, true);
    }

    public interface FolderSelectListener {
    }
}
