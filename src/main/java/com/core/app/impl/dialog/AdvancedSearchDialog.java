/*
 * Shows an editable list of search conditions and filters app entries against them on a background
 * task. The conditions are kept both as adapter rows and in conditionGroups, keyed by group
 * number. Row clicks arrive in onItemClick: tapping a condition label opens a popup of the types
 * in labels, and the choice comes back through onActionItemClicked to the remembered pendingItem,
 * while the add, or and remove buttons go to addCondition and removeItem. The done button hands
 * the groups to the SearchListener, and startSearch runs a SearchTask whose results reach the
 * listener and a count message. prepareData must fill labels before initViews reads them, which
 * the BaseDialog setup order ensures.
 */
package com.core.app.impl.dialog;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import app.util.getapk.R;

import com.core.app.impl.apkinfo.AppEntry2;
import com.core.app.impl.apkinfo.HeaderItem;
import com.core.app.impl.apkinfo.ItemFilter;
import com.core.app.impl.apkinfo.ScanItem;
import com.core.app.impl.detail.BaseActivity;
import com.core.app.impl.list2.AppListAdapter;
import com.core.app.impl.holder.BaseViewHolder;
import com.core.app.impl.support.ColorPalette;
import com.core.app.impl.util.UiUtils;
import com.core.app.impl.view.LinePopupWindow;
import com.core.app.impl.view.action.ActionItem;
import com.core.app.impl.view.action.ActionItemClickedListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Bottom dialog for building search conditions in groups. conditionGroups and the adapter share the
 * same ScanItem objects, so a change made through one shows in the other.
 */
public class AdvancedSearchDialog extends CloseableDialog implements
        BaseViewHolder.OnItemClickListener, ActionItemClickedListener {


    private ImageButton doneButton;
    private RecyclerView recyclerView;
    private AppListAdapter adapter;
    private LinePopupWindow actionPopup;
    /**
     * The condition row whose label was tapped. It is set only when the type popup actually opened
     * and cleared once a type is picked, so a popup choice with no fresh tap changes nothing.
     */
    private ScanItem pendingItem;

    private ProgressDialog progressDialog;

    /**
     * Maps a condition type key to its display text and is filled by prepareData. Its keys become
     * the ActionItem ids in the type popup and the type set on a ScanItem.
     */
    private SparseArray<String> labels = new SparseArray<>();
    /**
     * Maps a group number to that group's conditions in ascending key order, so keyAt(size - 1) is
     * the highest-numbered group, the one addCondition extends. SearchTask reads this same map on
     * its worker thread, and the done button hands it to the listener.
     */
    private SparseArray<List<ScanItem>> conditionGroups = new SparseArray<>();

    /**
     * Holds only a weak reference back to the dialog, so a running search does not keep a
     * dismissed dialog alive. Once the dialog is collected, the task filters nothing and delivers
     * nothing.
     */
    static class SearchTask<T extends ItemFilter> extends AsyncTask<Void, Void, List<T>> {
        private final WeakReference<AdvancedSearchDialog> dialogRef;
        private List<T> items;
        /**
         * Decides whether results go to showResults or to showResultsQuietly.
         */
        private boolean keepGroups;

        SearchTask(AdvancedSearchDialog dialog, List<T> items,
                          boolean keepGroups) {
            this.keepGroups = keepGroups;
            this.items = items;
            this.dialogRef = new WeakReference<>(dialog);
        }

        /**
         * Runs on the worker thread. Checking isCancelled before each item lets cancel(true) from
         * cancelSearch stop the scan partway. It returns null when cancelled, when the dialog is
         * gone or when items is null or empty; a non-empty list can still give an empty result.
         */
        protected List<T> runFilter(Void... params) {
            AdvancedSearchDialog dialog = dialogRef.get();
            if (dialog != null && UiUtils.isNotEmpty(items)) {
                List<T> results = new ArrayList<>();
                SparseArray<List<ScanItem>> totalGroups = dialog.conditionGroups;
                for (T item : items) {
                    if (isCancelled()) {
                        return null;
                    }
                    // An item is kept when its own filter accepts the whole set of groups; how the
                    // groups combine is decided inside ItemFilter.filter.
                    boolean passed = item.filter(dialog.getContext(), totalGroups);
                    if (passed) {
                        results.add(item);
                    }
                }
                return results;
            }
            return null;
        }

        protected void deliverResults(List<T> results) {
            AdvancedSearchDialog dialog = dialogRef.get();
            if (dialog != null) {
                // Runs on the main thread after doInBackground, and closes the progress opened in
                // onPreExecute whether the result is a list or null.
                dialog.hideProgress();
                if (keepGroups) {
                    dialog.showResults(results);
                } else {
                    dialog.showResultsQuietly(results);
                }
            }
        }

        @Override
        protected List<T> doInBackground(Void... params) {
            return runFilter(params);
        }

        @Override
        protected void onPostExecute(List<T> result) {
            deliverResults(result);
        }

        /**
         * onPreExecute runs on the main thread before the background work starts, so the progress
         * dialog is up before filtering begins.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AdvancedSearchDialog dialog = dialogRef.get();
            if (dialog != null) {
                dialog.showProgress();
            }
        }

    }
    /**
     * Removes an emptied group from conditionGroups so the map never holds an empty list. getGroup()
     * is the group number that addCondition assigned.
     */
    private void removeItem(ScanItem item) {
        List<ScanItem> oldItems = conditionGroups.get(item.getGroup());
        if (UiUtils.isNotEmpty(oldItems)) {
            oldItems.remove(item);
            if (oldItems.size() < 1) {
                conditionGroups.remove(item.getGroup());
            }
        }
        // The adapter row is removed even when the item's group was not found in conditionGroups.
        List<ScanItem> removals = new ArrayList<>();
        removals.add(item);
        adapter.removeItems(removals);
    }

    /**
     * Returns false without opening anything while a popup is still showing, so a second tap
     * cannot replace it. A new LinePopupWindow is built for each opening and reports its choice to
     * onActionItemClicked. rootView must be a FrameLayout or the cast throws.
     */
    private boolean showActionPopup(View anchorView, List<? extends ActionItem> items) {
        if (actionPopup != null && actionPopup.isShowing()) {
            return false;
        }
        actionPopup = new LinePopupWindow(getContext());
        actionPopup.setOnActionItemClickedListener(this);
        actionPopup.showInLayout(anchorView, (FrameLayout) rootView, items);
        return true;
    }



    private void cancelSearch() {
        if (searchTask != null) {
            searchTask.cancel(true);
            // A cancelled task never reaches deliverResults, which would hide its progress.
            hideProgress();
        }
    }

    /**
     * Builds one ActionItem per label in ascending key order, with the type key as its id. With
     * the labels from prepareData this gives five items, the first with id 0.
     */
    private boolean showLabelMenu(View anchorView) {
        List<ActionItem> actionItems = new ArrayList<>();
        for (int i = 0; i < labels.size(); i++) {
            int key = labels.keyAt(i);
            actionItems.add(new ActionItem(key, 0, labels.get(key)));
        }
        return showActionPopup(anchorView, actionItems);
    }

    // Adds a condition to the last group, or starts a new group when sameGroup is false.
    private void addCondition(boolean sameGroup) {
        // New conditions start as type 5, the has_permission label.
        ScanItem item = new ScanItem(5, labels.get(5));
        int group;
        boolean isEmpty = false;
        // Worked case: with groups {0: [a]}, an add call appends to group 0 in color 0, while an
        // or call creates group 1 with a fresh list in color 1. Once every condition has been
        // removed the map is empty, so both calls start group 0, because isEmpty blocks the
        // increment.
        if (conditionGroups.size() > 0) {
            int index = conditionGroups.size() - 1;
            group = conditionGroups.keyAt(index);
        } else {
            group = 0;
            isEmpty = true;
        }
        List<ScanItem> items = conditionGroups.get(group);
        if (items == null) {
            items = new ArrayList<>();
        }
        ScanItem lastItem = null;
        if (UiUtils.isNotEmpty(items)) {
            lastItem = items.get(items.size() - 1);
        }
        int color = ColorPalette.getInstance().getColor(0);
        if (lastItem != null) {
            color = ColorPalette.getInstance().getColor(group);
        }
        if (!sameGroup) {
            items = new ArrayList<>();
            if (!isEmpty) {
                group += 1;
                color = ColorPalette.getInstance().getColor(group);
            }
        }
        item.setGroup(group);
        item.setColor(color);
        items.add(item);
        // Putting the list back is harmless for an existing group and registers a new one.
        conditionGroups.put(group, items);
        // addItemAt inserts after the second-to-last row, so the new row lands just above the last
        // one (the add and or buttons). With no condition left, -1 inserts at the top.
        int position = adapter.getItemCount() - 2;
        adapter.addItemAt(item, position);

    }

    @Override
    public void onActionItemClicked(int id, ActionItem item) {
        if (pendingItem != null) {
            pendingItem.setType(item.getId());
            pendingItem.setDisplayLabel(item.getTitle());
            // The adapter holds the same ScanItem object, so refreshing its row is enough to show
            // the new label.
            adapter.refreshItem(pendingItem);
            pendingItem = null;
        }
    }

    /**
     * Receives the condition groups, together with this dialog, when the done button is pressed,
     * and receives the filtered list when a search finishes.
     */
    public interface SearchListener<T> {

        void onConditionsChanged(AdvancedSearchDialog dialog,
                                 SparseArray<List<ScanItem>> conditionGroups);

        void onResultsReady(List<T> results);


    }

    private SearchListener searchListener;

    private SearchTask searchTask;

    public void setSearchListener(SearchListener searchListener) {
        this.searchListener = searchListener;
    }

    /**
     * Cancels any search still running first, so only the latest call delivers results.
     * THREAD_POOL_EXECUTOR lets the task run beside other AsyncTasks instead of queueing behind
     * them on the default serial executor.
     */
    public void startSearch(List<AppEntry2> items) {
        cancelSearch();
        SearchTask<AppEntry2> task = new SearchTask<>(this, items, true);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        searchTask = task;
    }

    @Override
    public boolean onItemClick(View view, BaseViewHolder holder) {
        int id = view.getId();
        switch (id) {
            case R.id.tv_condition:
                if (showLabelMenu(view)) {
                    pendingItem = (ScanItem) holder.getItem();
                }
                break;
            case R.id.btn_or:
                addCondition(false);
                break;
            case R.id.btn_add:
                addCondition(true);
                break;
            case R.id.ib_remove:
                removeItem((ScanItem) holder.getItem());
                break;
        }
        return true;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_app_advanced_search;
    }

    @Override
    protected void initViews() {
        // super.initViews binds the close button and content view before this dialog adds its own
        // views.
        super.initViews();
        doneButton = findView(R.id.ib_done);
        recyclerView = findView(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new AppListAdapter();
        // Starts with one type 5 condition in group 0, and the same object goes into both
        // conditionGroups and the adapter.
        List<ScanItem> items = new ArrayList<>();
        ScanItem initItem = new ScanItem(5, labels.get(5));
        items.add(initItem);
        conditionGroups.put(0, items);
        List baseItems = new ArrayList<>();
        baseItems.add(initItem);
        // The HeaderItem stays the last row, which addCondition relies on. With these two rows
        // getItemCount is 2, so the first added condition goes to position 0.
        baseItems.add(new HeaderItem());
        adapter.setItems(baseItems);
        adapter.setItemClickListener(this);
        recyclerView.setAdapter(adapter);

    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof BaseActivity) {
                    BaseActivity activity = (BaseActivity) getActivity();
                    // Hides the keyboard from whichever view in the dialog has focus before
                    // reporting.
                    activity.forceHideKeyBoard(rootView.findFocus());
                }
                // The listener hears nothing once every condition has been removed, since the map
                // then holds no group.
                if ((conditionGroups != null) && (conditionGroups.size() > 0)
                        && (searchListener != null)) {
                    searchListener.onConditionsChanged(AdvancedSearchDialog.this, conditionGroups);
                }
            }
        });
    }



    /**
     * BaseDialog calls this before initViews, which reads labels.get(5) for the first condition.
     */
    @Override
    protected void prepareData() {
        super.prepareData();
        labels.put(0, getString(R.string.has_activity));
        labels.put(5, getString(R.string.has_permission));
        labels.put(10, getString(R.string.has_provider));
        labels.put(15, getString(R.string.has_receiver));
        labels.put(20, getString(R.string.has_service));
    }

    /**
     * ProgressDialog.show opens a new dialog on each call and only the latest is kept, so
     * hideProgress can close only that one.
     */
    public void showProgress() {

        progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading));
    }
    public void hideProgress() {
        if ((progressDialog != null) && progressDialog.isShowing()) {

            progressDialog.dismiss();
        }
    }

    /**
     * A null result counts as zero. getQuantityString picks the plural form for count and also
     * formats count into it, so 3 results give the plural text containing 3. The message goes
     * through showMessage, which stays up until the user taps OK.
     */
    public <T> void showResults(List<T> results) {
        if (searchListener != null) {
            searchListener.onResultsReady(results);
        }
        int count = (results == null ? 0 : results.size());
        String message = getResources().getQuantityString(R.plurals.search_items_, count, count);
        showMessage(message);
    }

    @Override
    public int getTheme() {

        return R.style.DialogFragmentBottomFullWidthTheme;
    }

    /**
     * Called from SearchTask when keepGroups is false. It informs the listener and shows the same
     * count message as showResults.
     */
    public <T> void showResultsQuietly(List<T> results) {



        if (searchListener != null) {
            searchListener.onResultsReady(results);
        }
        int count = (results == null ? 0 : results.size());
        String message = getResources().getQuantityString(R.plurals.search_items_, count, count);
        showMessage(message);
    }

    /**
     * A dialog rebuilt by the system has no listener, because one is set only through
     * setSearchListener. In that case the dialog closes itself instead of collecting conditions
     * that nobody would receive.
     */
    @Override
    public void onResume() {

        super.onResume();
        if (searchListener == null) {
            dismiss();
        }
    }

}
