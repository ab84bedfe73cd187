/*
 * Runs an abstract list screen: subclasses supply items through loadItems and loadItemsForQuery,
 * and this class handles loading, search, multi-selection and sharing. Every load goes through
 * loadData. It records a mode, cancels any earlier task and runs a background AsyncTask, whose
 * result reaches onLoadResult on the main thread to fill the AppListAdapter or show its
 * placeholder. Most methods read the shared loadMode field: it picks query or full loading,
 * decides whether counts, the loading view and scroll restore apply, and steers Back. Selection
 * lives as flags on the adapter's items and, during queries, also in selectedItems, and
 * exitSelectionMode clears both. A SearchActivity host receives sort, filter and item-count text.
 */
package com.core.app.impl.list;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.DividerItemDecoration;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import app.util.getapk.R;

import com.core.app.impl.AppComponentProvider;
import com.core.app.impl.CoreApplication;
import com.core.app.impl.apkinfo.AppEntry2;
import com.core.app.impl.apkinfo.ItemHolder;
import com.core.app.impl.detail.BaseActivity;
import com.core.app.impl.detail.BaseFragment;
import com.core.app.impl.dialog.AdvancedSearchDialog;
import com.core.app.impl.list2.AppListAdapter;
import com.core.app.impl.list.folder.ListItem;
import com.core.app.impl.list.folder.PrioritizedItem;
import com.core.app.impl.holder.AdHolder;
import com.core.app.impl.holder.BaseViewHolder;
import com.core.app.impl.settings.AppSettings;
import com.core.app.impl.support.LinkSharer;
import com.core.app.impl.support.PackageHelper;
import com.core.app.impl.util.MediaFiles;
import com.core.app.impl.util.UiUtils;
import com.core.app.impl.view.LinePopupWindow;
import com.core.app.impl.view.action.ActionItem;
import com.core.app.impl.view.action.ActionItemClickedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses must implement loadItems and may override the hooks that return null, false or
 * defaults (search hint, popup actions, query loading, count label, menu handling); a subclass
 * that also implements AdvancedSearchDialog.SearchListener receives advanced-search callbacks.
 */
public abstract class BaseListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, BaseViewHolder.OnItemClickListener, BaseViewHolder.OnItemLongClickListener {
    /**
     * INIT covers the first load and pull-to-refresh; while it is set, loadData drops every other
     * request until the result arrives and switches to MAIN.
     */
    protected static final int LOAD_MODE_INIT = 0;
    protected static final int LOAD_MODE_MAIN = 1;
    protected static final int LOAD_MODE_SEARCH = 2;
    // selection mode
    protected static final int LOAD_MODE_SELECTION = 5;
    // search while in selection mode
    protected static final int LOAD_MODE_QUERY = 6;
    /**
     * recyclerView, adapter and the private views below are set in initViews and used by nearly
     * every method afterwards.
     */
    protected RecyclerView recyclerView;
    protected AppListAdapter adapter;
    /**
     * Filled only by updateSelection during QUERY mode; the adapter's item flags are the source
     * for counts and sharing.
     */
    protected List<ListItem> selectedItems;
    private TextView loadingText;
    private SearchView searchView;
    private View loadingLayout;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * At most one task is kept: each loadData cancels the previous one, and the field is nulled
     * after a delivered result.
     */
    private AsyncTask<Void, Void, ItemHolder> loadTask;
    private LinePopupWindow actionPopup;
    private ViewFlipper viewSwitcher;
    private TextView multipleActionsText;
    private TextView selectedCountText;
    private ImageButton searchAdvanceButton;
    private ImageButton selectAllButton;
    /**
     * The row last toggled in selection mode, used by restoreScrollPosition after a reload.
     */
    private ListItem lastTouchedItem;
    private AppBarLayout appBarLayout;
    /**
     * Read by the background task when it runs, not captured when the task is created.
     */
    private String searchQuery;
    /**
     * Raised by onRefresh and lowered in onLoadResult.
     */
    private boolean refreshing;
    protected boolean hasSelection;
    private boolean inSelectionMode;
    /**
     * True from loadData until onPostExecute; while set, the popup menus refuse to open.
     */
    private boolean loading;
    /**
     * Mirrors the select-all icon; only updateSelectAllIcon changes it, and only when the new
     * state differs.
     */
    private boolean allSelected;
    // no load requested yet
    protected int loadMode = -1;
    /**
     * Hands the items to the file-saver activity class named by the app's registry, flagged as a
     * batch with the zip choice; the list travels as a raw ArrayList so it fits the parcelable
     * array extra.
     */
    private void startBatchActivity(List<? extends ListItem> items, boolean isZip) {
        // Nothing is started if getActivity() is null or the registry is missing.
        if (getActivity() == null) return;
        CoreApplication app = (CoreApplication) getActivity().getApplication();
        AppComponentProvider provider = app.getRegistry();
        if (provider == null) return;
        Intent intent = new Intent(getActivity(), provider.getFileSaverClass());
        intent.putExtra("com.core.app.impl.intent.data.zip", isZip);
        intent.putExtra("com.core.app.impl.intent.data.is_batch", true);
        //noinspection unchecked
        ArrayList data = (ArrayList) items;
        intent.putParcelableArrayListExtra("com.core.app.impl.intent.data.app_items", data);
        startActivity(intent);
    }
    /**
     * Called when scrolling stops; only holders attached to the RecyclerView are checked, so rows
     * scrolled off screen load their ads when they come back and the list settles again.
     */
    private void loadVisibleAds() {
        final int childCount = recyclerView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = recyclerView.getChildAt(i);
            final RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(child);
            if (holder instanceof AdHolder) {
                ((AdHolder) holder).loadFbAd();
            }
        }
    }
    /**
     * cancel(true) may interrupt the background work, and a cancelled AsyncTask skips
     * onPostExecute, so its result never reaches onLoadResult.
     */
    private void cancelLoadTask() {
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }
    }
    private void updateHostFilterText() {
        if (getActivity() instanceof SearchActivity) {
            ((SearchActivity) getActivity()).setFilterText(AppSettings.getInstance().getFilterName(getContext()), "--");
        }
    }
    /**
     * Called after a secondary popup action so the host's sort text follows the setting just
     * chosen.
     */
    private void updateHostSortInfo() {
        if (getActivity() instanceof SearchActivity) {
            ((SearchActivity) getActivity()).setSortInfo(AppSettings.getInstance().getSortName(getContext()), AppSettings.getInstance().getSortLabel(getContext()));
        }
    }
    /**
     * Uses its own popup instead of actionPopup, so hasBackStep and dismissPopupIfShowing don't
     * see it; nothing opens during a load or when the subclass returns no actions.
     */
    private void showMultipleActionsMenu() {
        if (loading) return;
        List<ActionItem> menuItems = getMultipleActions();
        if (!UiUtils.isNotEmpty(menuItems)) return;
        final LinePopupWindow popup = new LinePopupWindow(getContext());
        popup.setOnActionItemClickedListener(new ActionItemClickedListener() {
            @Override
            public void onActionItemClicked(int position, ActionItem actionItem) {
                onMenuItemSelected(actionItem);
            }
        });
        popup.show(multipleActionsText, menuItems);
    }
    /**
     * Clears flags only on the items the adapter holds now and redraws only when there are any;
     * selectedItems is emptied separately by clearSelectedItems.
     */
    private void clearSelectionFlags() {
        List<ListItem> items = adapter.getItems();
        if (UiUtils.isNotEmpty(items)) {
            for (ListItem item : items) {
                if (item.isSelected()) {
                    item.setSelected(false);
                }
            }
            adapter.notifyDataSetChanged();
        }
    }
    private void selectAll() {
        setAllSelected(true);
    }
    private void deselectAll() {
        setAllSelected(false);
    }
    private void updateSelectedCount() {
        // countSelected walks every adapter item on each call, so the text follows item flags, not
        // selectedItems.
        selectedCountText.setText(getString(R.string.selected_, countSelected()));
    }
    private int countSelected() {
        int count = 0;
        List<ListItem> items = adapter.getItems();
        if (UiUtils.isNotEmpty(items)) {
            for (ListItem item : items) {
                if (item.isSelected()) { 
                    count++;
                }
            }
        }
        return count;
    }
    /**
     * Only entries that are still selected and are AppEntry2 instances are shared; others are
     * skipped silently. If none qualify, the intent is still sent with an empty stream list.
     */
    private void shareSelectedItems(final List<? extends ListItem> selectedItems) {
        ArrayList<Uri> uriList = new ArrayList<>();
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        // A wildcard type lets any app that accepts multiple streams be offered.
        sharingIntent.setType("*/*");
        for (ListItem item : selectedItems) {
            if (item.isSelected() && item instanceof AppEntry2) {
                AppEntry2 appEntry = (AppEntry2) item;
                uriList.add(MediaFiles.getFileUri(getContext(), appEntry.getApkPath()));
            }
        }
        sharingIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
        // resolveActivity is null when no installed app takes the intent; starting it anyway would
        // throw ActivityNotFoundException, so a toast is shown instead.
        if (sharingIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(sharingIntent);
        } else {
            Toast.makeText(getContext(), getString(R.string.toast_no_app), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Applies one flag to every adapter item, then refreshes the count even when the list is
     * empty, where it shows 0.
     */
    private void setAllSelected(boolean allSelected) {
        List<ListItem> items = adapter.getItems();
        if (UiUtils.isNotEmpty(items)) {
            for (ListItem item : items) {
                item.setSelected(allSelected);
            }
            adapter.notifyDataSetChanged();
        }
        updateSelectedCount();
    }
    /**
     * Acts as a guard: asking for the current state does nothing, otherwise the icon swaps and the
     * field flips. The select-all click passes the opposite of allSelected, so it always flips; a
     * row tap passes false, so a manual change drops the all-selected state.
     */
    private void updateSelectAllIcon(boolean selected) {
        if (this.allSelected == selected) {
            return;
        }
        if (selected) {
            selectAllButton.setImageResource(R.drawable.ic_select_all_white_24dp);
        } else {
            selectAllButton.setImageResource(R.drawable.ic_unselect_all_white_24dp);
        }
        this.allSelected = selected;
    }
    /**
     * null and empty lists both give 0.
     */
    protected int sizeOf(List<? extends ListItem> list) {
        return UiUtils.isNotEmpty(list) ? list.size() : 0;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView must exist before initViews looks up its children, and initViews must run
        // before bindListeners, which attaches listeners to the views it stores.
        rootView = inflater.inflate(R.layout.fragment_with_freshable_list_and_toolbar, container, false);
        initViews();
        bindListeners();
        return rootView;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    /**
     * The list is created on the first call even when item is null. A selected item is added and
     * an unselected one removed through ListItem equality, so a select then deselect leaves the
     * list as it was.
     */
    public void updateSelection(ListItem item) {
        if (selectedItems == null) {
            selectedItems = new ArrayList<>();
        }
        if (item == null) return;
        if (item.isSelected()) {
            selectedItems.add(item);
        } else {
            selectedItems.remove(item);
        }
        // hasSelection tells exitSelectionMode that the adapter holds query results with picks, so
        // the full list must be reloaded.
        hasSelection = UiUtils.isNotEmpty(selectedItems);
    }
    /**
     * Runs on the main thread from onPostExecute. Example: a result with 12 items is set on the
     * adapter, the scroll is restored in SELECTION mode, and 12 is reported when the mode shows
     * counts; a null or empty result clears the list to its placeholder and reports 0. The spinner
     * and refreshing flag are reset either way.
     */
    protected void onLoadResult(final ItemHolder result) {
        if (loadingLayout.getVisibility() == View.VISIBLE) {
            loadingLayout.setVisibility(View.GONE);
        }
        if (result != null && result.hasItems()) {
            adapter.setItems(result.getItems());
            restoreScrollPosition();
            updateFilterCount(sizeOf(adapter.getItems()));
        } else {
            onLoadError(result);
            updateFilterCount(0);
        }
        refreshing = false;
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
    }
    public void onMenuItemSelected(ActionItem item) {
    }
    /**
     * SCROLL with ENTER_ALWAYS lets the bar scroll away and return on any upward scroll, while 0
     * pins it, which selection mode uses to keep the selection bar in view. Nothing changes unless
     * the flipper's layout params are AppBarLayout ones.
     */
    public void setToolbarExpanded(boolean expanded) {
        if (viewSwitcher != null) {
            ViewGroup.LayoutParams params = viewSwitcher.getLayoutParams();
            if (params instanceof AppBarLayout.LayoutParams) {
                if (expanded) {
                    ((AppBarLayout.LayoutParams) params).setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
                            | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
                } else {
                    ((AppBarLayout.LayoutParams) params).setScrollFlags(0);
                }
                viewSwitcher.requestLayout();
            }
        }
    }
    /**
     * Returns at once in MAIN mode. Otherwise the flipper goes back to its first child and is
     * hidden, pull-to-refresh is enabled again and the host shows the MAIN search icon; reload
     * true then loads the full list through reloadData, while false leaves loadMode untouched.
     */
    public void hideSearch(boolean animate, boolean reload) {
        if (getLoadMode() == LOAD_MODE_MAIN) {
            return;
        }
        viewSwitcher.setDisplayedChild(0);
        searchView.clearFocus();
        hideKeyboard();
        viewSwitcher.setVisibility(View.GONE);
        appBarLayout.setExpanded(false);
        swipeRefresh.setEnabled(true);
        if (getActivity() instanceof SearchActivity) {
            ((SearchActivity) getActivity()).updateSearchIcon(LOAD_MODE_MAIN);
        }
        if (reload) {
            reloadData();
        }
    }
    @Override
    public boolean onItemClick(final View v, final BaseViewHolder holder) {
        if (isSelectionMode()) {
            return selectItemInSelectionMode(v, holder);
        }
        return false;
    }
    /**
     * SEARCH and QUERY both load through createQueryResult.
     */
    public boolean isQueryLoadMode() {
        return loadMode == LOAD_MODE_SEARCH || loadMode == LOAD_MODE_QUERY;
    }
    public void clearSelectedItems() {
        if (selectedItems != null) {
            selectedItems.clear();
        }
    }
    protected boolean isMainMode() {
        return getLoadMode() == LOAD_MODE_MAIN;
    }
    /**
     * From QUERY, Back returns to SELECTION and reloads the full list, where restoreScrollPosition
     * scrolls to the last tapped row; from any other mode closeSearch reloads the full list unless
     * the mode is already MAIN.
     */
    public void onBackNavigation() {
        if (loadMode == LOAD_MODE_QUERY) {
            enterSelectionMode();
            loadData(LOAD_MODE_SELECTION);
            return;
        }
        closeSearch();
    }
    /**
     * Links come from adapter flags, not selectedItems. When the picks include system apps the
     * same share runs only after the user confirms; a null link string shares nothing.
     */
    protected void shareSelectedLinks() {
        if (adapter == null) return;
        final List<ListItem> selected = adapter.getSelectedItems();
        if (!UiUtils.isNotEmpty(selected)) {
            Toast.makeText(getContext(), getString(R.string.msg_no_selected_items), Toast.LENGTH_SHORT).show();
            return;
        }
        final PackageHelper helper = new PackageHelper();
        if (helper.containsSystemApps(selected)) {
            ((BaseActivity) getActivity()).showConfirmDialog(getString(R.string.msg_confirm_share_system_app_link), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    String links = helper.buildShareLinks(selected);
                    if (links != null) {
                        LinkSharer sharer = new LinkSharer();
                        sharer.share(getContext(), links);
                    }
                }
            });
            return;
        }
        String links = helper.buildShareLinks(selected);
        if (links != null) {
            LinkSharer sharer = new LinkSharer();
            sharer.share(getContext(), links);
        }
    }
    /**
     * True while Back has a step to take here: an open popup, a query or selection mode.
     */
    public boolean hasBackStep() {
        return (actionPopup != null && actionPopup.isShowing()) || isQueryLoadMode() || isSelectionMode();
    }
    /**
     * Returns true only when it closed actionPopup, so a Back handler can stop there.
     */
    public boolean dismissPopupIfShowing() {
        if (actionPopup != null && actionPopup.isShowing()) {
            actionPopup.dismiss();
            return true;
        }
        return false;
    }
    protected String getLoadingMessage() {
        return getString(R.string.loading);
    }
    protected CharSequence getSearchHint() {
        return null;
    }
    /**
     * Returning true makes initViews wire long-press, which enters selection mode from MAIN.
     */
    protected boolean isSelectable() {
        return false;
    }
    /**
     * Called from doInBackground, so loadItems runs off the main thread.
     */
    protected ItemHolder createLoadResult() {
        ItemHolder result = new ItemHolder();
        result.addItems(loadItems());
        return result;
    }
    protected abstract List<? extends ListItem> loadItems();
    public List<ActionItem> getPopupActions() {
        return null;
    }
    public List<ActionItem> getSecondaryPopupActions() {
        return null;
    }
    public List<ActionItem> getMultipleActions() {
        return null;
    }
    @SuppressLint("ClickableViewAccessibility")
    protected void initViews() {
        // Each lookup depends on the fragment_with_freshable_list_and_toolbar layout inflated in
        // onCreateView.
        appBarLayout = (AppBarLayout) findViewInRoot(R.id.app_bar_layout);
        loadingText = (TextView) findViewInRoot(R.id.tv_loading);
        loadingText.setText(getLoadingMessage());
        searchView = (SearchView) findViewInRoot(R.id.search_view);
        searchAdvanceButton = (ImageButton) findViewInRoot(R.id.ib_search_advance);
        searchView.setQueryHint(getSearchHint());
        // search_src_text is the SearchView's inner text field; when it isn't found, the colours
        // stay at their defaults.
        TextView searchSrcText = searchView.findViewById(R.id.search_src_text);
        if (searchSrcText != null) {
            // Mostly opaque white text with a much fainter white hint.
            searchSrcText.setTextColor(0xDDFFFFFF);
            searchSrcText.setHintTextColor(0x40FFFFFF);
        }
        viewSwitcher = (ViewFlipper) findViewInRoot(R.id.view_switcher);
        multipleActionsText = (TextView) findViewInRoot(R.id.tv_multiple_actions);
        loadingLayout = findViewInRoot(R.id.layout_loading);
        swipeRefresh = (SwipeRefreshLayout) findViewInRoot(R.id.refresh_layout);
        recyclerView = (RecyclerView) findViewInRoot(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation()));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Ads load only once scrolling stops; every state change, idle or not, then
                // reaches onScrollStateChange.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    loadVisibleAds();
                }
                onScrollStateChange(newState);
            }
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        adapter = new AppListAdapter();
        // Long-press is wired only for selectable lists.
        adapter.setItemClickListener(this);
        if (isSelectable()) {
            adapter.setItemLongClickListener(this);
        }
        // The placeholder row is what onLoadError shows when a load yields nothing.
        adapter.setPlaceholder(createEmptyItem());
        recyclerView.setAdapter(adapter);
        updateHostInfo();
        selectAllButton = (ImageButton) findViewInRoot(R.id.ib_select_all);
        selectedCountText = (TextView) findViewInRoot(R.id.tv_multiple_count);
    }
    protected PrioritizedItem createEmptyItem() {
        PrioritizedItem item = new PrioritizedItem();
        item.setDescription(getString(R.string.msg_empty));
        return item;
    }
    protected void bindListeners() {
        swipeRefresh.setOnRefreshListener(this);
        // Typing alone doesn't search, since onQueryTextChange returns false; only submit runs
        // search, and returning true marks the submit as handled.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                search(query);
                return true;
            }
        });
        searchAdvanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdvancedSearchDialog dialog = new AdvancedSearchDialog();
                // The dialog gets a listener only when the subclass implements SearchListener;
                // otherwise it opens with none set.
                if (BaseListFragment.this instanceof AdvancedSearchDialog.SearchListener) {
                    dialog.setSearchListener((AdvancedSearchDialog.SearchListener) BaseListFragment.this);
                }
                searchView.clearFocus();
                dialog.show(getFragmentManager(), AdvancedSearchDialog.class.getSimpleName());
            }
        });
        multipleActionsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMultipleActionsMenu();
            }
        });
        View cancelButton = findViewInRoot(R.id.ib_cancel);
        if (cancelButton != null) {
            // exitSelectionMode already sets MAIN, and its reloadData may load the full list
            // before setLoadMode runs again.
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    exitSelectionMode();
                    setLoadMode(LOAD_MODE_MAIN);
                }
            });
        }
        if (selectAllButton != null) {
            selectAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The branch reads the flipped value: from false, one tap shows the select-all
                    // icon, sets allSelected and selects every item, and the next tap deselects
                    // them all.
                    updateSelectAllIcon(!allSelected);
                    if (allSelected) {
                        selectAll();
                    } else {
                        deselectAll();
                    }
                }
            });
        }
    }
    /**
     * Sets sort and filter text on a SearchActivity host; any other host gets nothing.
     */
    public void updateHostInfo() {
        if (getActivity() instanceof SearchActivity) {
            ((SearchActivity) getActivity()).setSortInfo(AppSettings.getInstance().getSortName(getContext()), AppSettings.getInstance().getSortLabel(getContext()));
            ((SearchActivity) getActivity()).setFilterText(AppSettings.getInstance().getFilterName(getContext()), "--");
        }
    }
    protected void reloadData() {
        loadData(LOAD_MODE_MAIN);
    }
    /**
     * Search and query loads keep the current list on screen instead of the full loading view.
     */
    protected void showLoading() {
        if (!isQueryLoadMode()) {
            showLoadingView();
        }
    }
    protected void showLoadingView() {
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Runs only in SELECTION mode. indexOfItem returns -1 when the remembered item is absent from the
     * new list, and then no scroll happens.
     */
    protected void restoreScrollPosition() {
        if (loadMode == LOAD_MODE_SELECTION) {
            if (lastTouchedItem != null) {
                int idx = adapter.indexOfItem(lastTouchedItem);
                if (idx > -1) {
                    recyclerView.getLayoutManager().scrollToPosition(idx);
                }
            }
            // Refreshed after each SELECTION-mode load because countSelected reads the items just
            // set on the adapter.
            updateSelectedCount();
        }
    }
    public int getLoadMode() {
        return loadMode;
    }
    /**
     * Ends by running a search with whatever text the box already holds, possibly empty, so
     * opening search loads query results at once; in selection mode that load is a QUERY.
     */
    public void showSearch() {
        viewSwitcher.setDisplayedChild(1);
        searchView.setIconifiedByDefault(false);
        searchView.setFocusable(true);
        searchView.setFocusableInTouchMode(true);
        searchView.requestFocus();
        showKeyboard();
        viewSwitcher.setVisibility(View.VISIBLE);
        appBarLayout.setExpanded(true, true);
        swipeRefresh.setEnabled(false);
        startSearch(searchView != null ? searchView.getQuery().toString() : "");
    }
    public void closeSearch() {
        hideSearch(false, true);
    }
    /**
     * INIT is included so the first load and refreshes report their count.
     */
    protected boolean shouldShowItemCount() {
        return getLoadMode() == LOAD_MODE_MAIN || getLoadMode() == LOAD_MODE_INIT;
    }
    public boolean isRefreshing() {
        return refreshing;
    }
    /**
     * Needs a third flipper child for the selection bar; with fewer it returns and the mode stays
     * as it was, so a long-press in MAIN then selects nothing.
     */
    protected void enterSelectionMode() {
        if (viewSwitcher.getChildCount() < 3) return;
        inSelectionMode = true;
        setLoadMode(LOAD_MODE_SELECTION);
        viewSwitcher.setDisplayedChild(2);
        searchView.clearFocus();
        hideKeyboard();
        viewSwitcher.setVisibility(View.VISIBLE);
        appBarLayout.setExpanded(true);
        swipeRefresh.setEnabled(false);
        setToolbarExpanded(false);
    }
    /**
     * Selection flags are cleared on the current items before the tracking list is emptied. The
     * reload happens only when picks were made during a query or a query's results are shown.
     */
    protected void exitSelectionMode() {
        // Query results are on show, picked or not, so the full list is loaded again.
        boolean queryShown = loadMode == LOAD_MODE_QUERY;
        inSelectionMode = false;
        setLoadMode(LOAD_MODE_MAIN);
        viewSwitcher.setDisplayedChild(0);
        searchView.clearFocus();
        hideKeyboard();
        viewSwitcher.setVisibility(View.GONE);
        appBarLayout.setExpanded(true, true);
        swipeRefresh.setEnabled(true);
        setToolbarExpanded(true);
        clearSelectionFlags();
        clearSelectedItems();
        if (hasSelection || queryShown) {
            reloadData();
            hasSelection = false;
        }
    }
    /**
     * inSelectionMode counts as selection mode even if loadMode was changed elsewhere.
     */
    public boolean isSelectionMode() {
        return inSelectionMode || loadMode == LOAD_MODE_SELECTION || loadMode == LOAD_MODE_QUERY;
    }
    /**
     * Called from doInBackground through createQueryResult with the stored searchQuery; the
     * default null supplies no query items.
     */
    protected List<? extends ListItem> loadItemsForQuery(String query) {
        return null;
    }
    /**
     * No popup opens during a load, with no actions, or while actionPopup is showing; after an
     * action the host's filter text is refreshed.
     */
    public void showPopupActions(View anchor) {
        if (loading) return;
        List<ActionItem> menuItems = getPopupActions();
        if (!UiUtils.isNotEmpty(menuItems)) return;
        if (actionPopup != null && actionPopup.isShowing()) return;
        actionPopup = new LinePopupWindow(getContext());
        actionPopup.setOnActionItemClickedListener(new ActionItemClickedListener() {
            @Override
            public void onActionItemClicked(int position, ActionItem actionItem) {
                onMenuItemSelected(actionItem);
                updateHostFilterText();
            }
        });
        actionPopup.show(anchor, menuItems);
    }
    /**
     * Shares actionPopup with showPopupActions, so only one of the two is open at once; after an
     * action the host's sort text is refreshed.
     */
    public void showSecondaryPopup(View anchor) {
        if (loading) return;
        List<ActionItem> menuItems = getSecondaryPopupActions();
        if (!UiUtils.isNotEmpty(menuItems)) return;
        if (actionPopup != null && actionPopup.isShowing()) return;
        actionPopup = new LinePopupWindow(getContext());
        actionPopup.setOnActionItemClickedListener(new ActionItemClickedListener() {
            @Override
            public void onActionItemClicked(int position, ActionItem actionItem) {
                onMenuItemSelected(actionItem);
                updateHostSortInfo();
            }
        });
        actionPopup.show(anchor, menuItems);
    }
    /**
     * result may be null here; the default empties the adapter and shows the placeholder row.
     */
    protected void onLoadError(final ItemHolder result) {
        adapter.clearAllItems();
        adapter.showPlaceholder();
    }
    protected void shareSelection(boolean zip) {
        // Selection is read from adapter flags; with nothing flagged a toast is shown and nothing
        // is shared.
        if (adapter == null) return;
        final List<ListItem> selected = adapter.getSelectedItems();
        if (!UiUtils.isNotEmpty(selected)) {
            Toast.makeText(getContext(), getString(R.string.msg_no_selected_items), Toast.LENGTH_SHORT).show();
            return;
        }
        if (zip) {
            return;
        }
        shareSelectedItems(selected);
    }
    /**
     * Example: tapping a selected row in QUERY mode unselects it, clears the all-selected icon
     * state, lowers the shown count by one, redraws only that row and removes the item from
     * selectedItems.
     */
    protected boolean selectItemInSelectionMode(View v, BaseViewHolder holder) {
        if (isSelectionMode()) {
            ListItem item = holder.getItem();
            if (item != null) {
                updateSelectAllIcon(false);
                item.setSelected(!item.isSelected());
                updateSelectedCount();
                adapter.notifyItemChanged(holder.getAdapterPosition());
                // Remembered so restoreScrollPosition can bring this row back into view after a
                // reload in SELECTION mode.
                lastTouchedItem = item;
                if (getLoadMode() == LOAD_MODE_QUERY) {
                    updateSelection(item);
                }
                return true;
            }
        }
        return false;
    }
    @Override
    public void onRefresh() {
        // Loads through INIT so the result switches to MAIN and reports its count; while the first
        // load still runs, loadData drops this request.
        refreshing = true;
        loadData(LOAD_MODE_INIT);
    }
    // inserts an ad placeholder entry wherever UiUtils asks for one
    protected List<? extends ListItem> insertAdPlaceholders(List<? extends ListItem> items) {
        // null and empty lists come back unchanged. count is the real items so far and inserted
        // the placeholders added, and UiUtils.isSkippedSlot decides from both. Example: if it
        // answers true after the third item, the result holds three items, a placeholder, then the
        // rest, and later checks see inserted as 1.
        if (items != null) {
            if (items.size() < 1) {
                return items;
            }
            List<ListItem> result = new ArrayList<>();
            int count = 0;
            int inserted = 0;
            for (ListItem item : items) {
                result.add(item);
                count++;
                if (UiUtils.isSkippedSlot(count, inserted)) {
                    AppEntry2 placeholder = new AppEntry2();
                    placeholder.setTitle("");
                    placeholder.setPackageName("");
                    placeholder.ignore();
                    placeholder.setPriority(100);
                    result.add(placeholder);
                    inserted++;
                }
            }
            return result;
        }
        return items;
    }
    protected void startBatchFromSelection(boolean isZip) {
        if (adapter == null) return;
        // Selection is read from adapter flags; the zip choice passes through to
        // startBatchActivity.
        final List<ListItem> selected = adapter.getSelectedItems();
        if (!UiUtils.isNotEmpty(selected)) {
            Toast.makeText(getContext(), getString(R.string.msg_no_selected_items), Toast.LENGTH_SHORT).show();
            return;
        }
        startBatchActivity(selected, isZip);
    }
    @Override
    public boolean onItemLongClick(View v, BaseViewHolder holder) {
        // Returns true in every mode, consuming the long-press even when nothing changes outside
        // MAIN.
        if (isMainMode()) {
            enterSelectionMode();
            selectItemInSelectionMode(v, holder);
        }
        return true;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load starts here: loadMode is still -1, so the INIT guard in loadData lets it
        // through.
        loadData(LOAD_MODE_INIT);
    }
    protected void search(final String query) {
        // Kept in a field because the background task reads it when it runs.
        this.searchQuery = query;
        // While selecting, a search uses QUERY instead of SEARCH, so the selection UI stays and
        // back navigation returns to SELECTION.
        int mode = isSelectionMode() ? LOAD_MODE_QUERY : LOAD_MODE_SEARCH;
        loadData(mode);
    }
    protected ItemHolder createQueryResult(String query) {
        ItemHolder result = new ItemHolder();
        result.addItems(loadItemsForQuery(query));
        return result;
    }
    protected String getItemCountLabel(int count) {
        return null;
    }
    /**
     * Redraws the whole list on every scroll-state change, not only when idle.
     */
    protected void onScrollStateChange(int newState) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
    public void startSearch(final String query) {
        search(query);
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling stops a pending result from being applied after the view is gone.
        cancelLoadTask();
    }
    protected void setLoadMode(int loadMode) {
        this.loadMode = loadMode;
    }
    
    @SuppressLint("StaticFieldLeak")
    protected void loadData(final int mode) {
        if (getLoadMode() == LOAD_MODE_INIT) {
            Log.d("ContentValues", "requestLoadData() called with: loadMode = [" + mode + "]. Request ignored. We are in INIT MODE");
            return;
        }
        setLoadMode(mode);
        cancelLoadTask();
        loading = true;
        loadTask = new AsyncTask<Void, Void, ItemHolder>() {
            @Override
            protected ItemHolder doInBackground(Void... aVoid) {
                // The mode parameter, not the field, picks the loader, so a later setLoadMode
                // can't change what this task loads.
                if (mode == LOAD_MODE_SEARCH || mode == LOAD_MODE_QUERY) {
                    return createQueryResult(searchQuery);
                }
                return createLoadResult();
            }
            @Override
            protected void onPostExecute(ItemHolder itemHolder) {
                // loading is cleared before the isAdded() check. If the result is then dropped,
                // the popup guards that test loading still open again.
                loading = false;
                if (!isAdded()) return;
                onLoadResult(itemHolder);
                loadTask = null;
                // Finishing an INIT load moves to MAIN, which lets later loadData requests
                // through.
                if (loadMode == LOAD_MODE_INIT) {
                    setLoadMode(LOAD_MODE_MAIN);
                    hideSearch(true, false);
                }
            }
            @Override
            protected void onPreExecute() {
                showLoading();
            }
        };
        // THREAD_POOL_EXECUTOR runs this task alongside other AsyncTasks instead of queueing it on
        // the default serial executor.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    protected void updateFilterCount(int count) {
        // Counts go only to a SearchActivity host in MAIN or INIT; the default getItemCountLabel
        // passes null as the label.
        if (!shouldShowItemCount()) return;
        if (getActivity() instanceof SearchActivity) {
            ((SearchActivity) getActivity()).setFilterInfo(getString(R.string.filter_item_count_, count, getItemCountLabel(count)));
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        if (searchView != null) {
            searchView.clearFocus();
        }
    }
}
