package com.core.app.impl.list;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;

import app.util.getapk.R;

import com.core.app.impl.AppComponentProvider;
import com.core.app.impl.CoreApplication;
import com.core.app.impl.apkinfo.AppEntry2;
import com.core.app.impl.apkinfo.ItemHolder;
import com.core.app.impl.apkinfo.ScanItem;
import com.core.app.impl.apkinfo.TaskState;
import com.core.app.impl.dialog.AdvancedSearchDialog;
import com.core.app.impl.holder.AppItemHolder;
import com.core.app.impl.holder.BaseViewHolder;
import com.core.app.impl.util.UiUtils;
import com.core.app.impl.list.folder.ListItem;
import com.core.app.impl.loader.AppInfoLoader;
import com.core.app.impl.settings.AppSettings;
import com.core.app.impl.support.InstalledAppScanner;
import com.core.app.impl.support.ViewBackgrounds;
import com.core.app.impl.view.menu.ActionItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Installed-app list. Filter and sort values come from AppSettings. Search, selection actions and
 * the per-app settings screen are handled here.
 */
public class AppListFragment extends BaseListFragment
        implements AdvancedSearchDialog.SearchListener<AppEntry2>{

    /**
     * Full scanned list. Filtered and searched lists are built from it, and removeAppByPackage
     * keeps it in step with removals.
     */
    private List<AppEntry2> apps;

    /*********
     *
     * Filter methods
     *
     * *********/
    @Override
    protected String getItemCountLabel(int count) {
        // Only a count above 1 uses the plural, so 0 and 1 both read as singular.
        return a(count > 1 ? R.string.apps : R.string.app);
    }

    @Override
    protected CharSequence getSearchHint() {
        return a(R.string.search_app);
    }

    @Override
    protected boolean isSelectable() {
        return true;
    }

    /**********
     *
     * Loading data
     */
    private List<? extends ListItem> refreshVisibleHolders() {
        // Returns null unless r() is true and apps is non-empty. loadAppInfo runs before the list
        // is built.
        if (r()) {
            if (apps != null && apps.size() > 0) {
                AppInfoLoader.getInstance().loadAppInfo(k(), apps);
                return cancelLoadTask();
            }
        }

        return null;
    }

    private List<? extends ListItem> cancelLoadTask() {
        // Filter values are 0 for all apps, 1 for non-system only and 2 for system only.
        int filterType = AppSettings.getInstance().getFilter();
        int sortType = AppSettings.getInstance().getSort();

        if (apps != null && apps.size() > 0) {
            List result = new ArrayList<>();

            for (AppEntry2 item : apps) {
                // Skip no completed item
                if (item.f() == null) {
                    continue;
                }

                // Filter 1: non-system apps only
                if (filterType == 1 && item.g()) {
                    continue;
                }

                // Filter 2: system apps only
                if (filterType == 2 && !item.g()) {
                    continue;
                }

                result.add(item);
            }

            // In selection mode, selected items stay listed even when the filter would drop them.
            // Matching uses contains, so equality decides what counts as duplicates.
            if (isSelectionMode() && UiUtils.isNotEmpty(selectedItems)) {
                for (ListItem i : selectedItems) {
                    if (!result.contains(i)) {
                        result.add(i);
                    }
                }
            }

            // Elements must be Comparable, and their compareTo defines the final order.
            Collections.sort(result);

            return insertDividers(result);
        }

        return null;
    }

    private List<? extends ListItem> updateHostPrimary() {
        return cancelLoadTask();
    }

    private List<? extends ListItem> searchApps(String query) {
        if (TextUtils.isEmpty(query)) {
            // An empty query returns the whole list. The f() null skip and the filter setting are
            // not applied here.
            return insertDividers(apps);
        }

        if (apps != null && apps.size() > 0) {
            List<AppEntry2> filteredApps = new ArrayList<>();

            for (AppEntry2 app : apps) {
                String appName = app.f();
                // Skips items with null f(). An item matches when the lower-cased f() or the
                // unchanged e() contains the query.
                if (appName == null
                        || (!appName.toLowerCase().contains(query)
                        && !app.e().contains(query))) {
                    continue;
                }

                filteredApps.add(app);
            }

            return insertDividers(filteredApps);
        }

        return null;
    }

    /**
     * Removes the first entry whose b() equals pkgName. It does nothing on an empty list or when
     * there is no match. pkgName must be non-null.
     */
    private void removeAppByPackage(String pkgName) {
        if (!UiUtils.isNotEmpty(apps)) {
            return;
        }

        int size = apps.size();
        int index = -1;
        for (int i = 0; i < size; i++) {
            String p = apps.get(i).b();
            if (pkgName.equals(p)) {
                index = i;
                break;
            }
        }

        if (index >= 0 && index < size) {
            apps.remove(index);
        }
    }

    /**********
     *
     * Sizing methods
     */
    @Override
    protected int sizeOf(List<? extends ListItem> items) {
        // Counts only AppEntry2 items whose h() is false. Other ListItem types are never counted.
        int c = 0;
        if (UiUtils.isNotEmpty(items)) {
            for (ListItem i : items) {
                if (i instanceof AppEntry2) {
                    if (!((AppEntry2) i).h()) {
                        c++;
                    }
                }
            }
        }

        return c;
    }

    /**********
     *
     * Callbacks
     */
    // Result of the app settings screen
    @Override
    public void a(int requestCode, int resultCode, Intent data) {
        super.a(requestCode, resultCode, data);

        // 1001 is the request code used when onItemClick opens the settings screen. A returned
        // package name is treated as a removal.
        if (requestCode == 1001
                && resultCode == Activity.RESULT_OK) {

            if (data == null) {
                return;
            }

            String pkgName = data.getStringExtra("com.core.app.impl.intent.data.pkg_name");
            if (!TextUtils.isEmpty(pkgName)) {
                onPackageRemoved(pkgName);
            }
        }
    }

    @Override
    public void onDataLoaded(AdvancedSearchDialog dialog, SparseArray<List<ScanItem>> result) {
        // From installed apps
        if (dialog != null) {
            dialog.startSearch(apps);
        }
    }

    @Override
    public void onMenuItemSelected(ActionItem item) {
        int action = item.a();

        // -1 means "unchanged". Menu ids without a case, such as the -1 separators, leave both
        // flags false.
        int filter = -1;
        int sort = -1;
        boolean filterChanged = false;
        boolean sortChanged = false;

        switch (action) {
            case 0:
                // All apps
                filter = 0;
                filterChanged = true;
                break;
            case 1:
                // System apps
                filter = 2;
                filterChanged = true;
                break;
            case 2:
                // Non-system apps
                filter = 1;
                filterChanged = true;
                break;
            case 100:
                // Sort values equal their action ids, except 100, 101, 110 and 111, which map to
                // 0, 1, 10 and 11.
                sort = 0;
                sortChanged = true;
                break;
            case 101:
                sort = 1;
                sortChanged = true;
                break;

            case 110:
                sort = 10;
                sortChanged = true;
                break;
            case 111:
                sort = 11;
                sortChanged = true;
                break;

            case 1010:
                sort = 1010;
                sortChanged = true;
                break;

            case 1020:
                sort = 1020;
                sortChanged = true;
                break;

            case 1011:
                sort = 1011;
                sortChanged = true;
                break;

            case 1021:
                sort = 1021;
                sortChanged = true;
                break;

            case 1005:
                sort = 1005;
                sortChanged = true;
                break;

            case 1006:
                sort = 1006;
                sortChanged = true;
                break;

            // Actions
            case 1110:
                // Save
                startBatchFromSelection(false);
                exitSearchMode();
                break;
            case 1111:
                // Save and zip
                startBatchFromSelection(true);
                exitSearchMode();
                break;

            case 1120:
                // Share
                shareSelection(false);
                exitSearchMode();
                break;
            case 1121:
                // Share and zip
                shareSelection(true);
                exitSearchMode();
                break;

            case 1130:
                // Share Google Play Store link
                shareSelectedLinks();
                exitSearchMode();
                break;
        }

        boolean reload = false;
        // Settings are saved only when the value actually changes. Picking the current option
        // causes no reload.
        if (filterChanged
                && filter >= 0
                && AppSettings.getInstance().getFilter() != filter) {
            AppSettings.getInstance().setFilter(filter);
            AppSettings.getInstance().savePrefs(k());
            reload = true;
        }

        if (sortChanged
                && sort >= 0
                && AppSettings.getInstance().getSort() != sort) {
            AppSettings.getInstance().setSort(sort);
            AppSettings.getInstance().savePrefs(k());
            reload = true;
        }

        // A single reload covers a change to filter, sort or both.
        if (reload) {
            reloadData();
        }
    }

    @Override
    public boolean onItemClick(View v, BaseViewHolder holder) {
        if (super.onItemClick(v, holder)) {
            return true;
        }

        if (holder instanceof AppItemHolder) {
            AppEntry2 app = (AppEntry2) holder.getItem();

            // The click is consumed with no action when h() is true.
            if (app.h()) {
                return true;
            }

            AppComponentProvider provider = ((CoreApplication)m().getApplication()).getRegistry();
            if (provider == null) {
                return true;
            }

            // App selected, open settings dialog
            Intent settingsIntent = new Intent(m(), provider.getSettingsClass());

            // Passes f(), e() and g() to the settings screen as title, subtitle and done flag,
            // with id 0.
            TaskState taskState = new TaskState();
            taskState.setId(0);
            taskState.setTitle(app.f());
            taskState.setSubtitle(app.e());
            taskState.setDone(app.g());

            settingsIntent.putExtra("com.core.app.impl.intent.app_data_temp", taskState);

            // Start an activity to get settings
            a(settingsIntent, 1001);
        }

        return true;
    }

    /**********
     *
     * Popup menu
     */
    @Override
    public List<ActionItem> getPopupActions() {
        List<ActionItem> items = new ArrayList<>();

        Drawable icon = ViewBackgrounds.createCircleDrawable((int) UiUtils.dpToPx(k(), 8),
                UiUtils.getThemeAttrColor(k(), R.attr.colorAccent));
        items.add(new ActionItem(0, icon, a(R.string.all_apps)));
        // An ActionItem with id -1, no icon and empty text acts as a separator.
        items.add(new ActionItem(-1, null, ""));
        items.add(new ActionItem(2, icon, a(R.string.non_system_apps)));
        items.add(new ActionItem(1, icon, a(R.string.system_apps)));

        return items;
    }

    @Override
    public List<ActionItem> getSecondaryPopupActions() {
        List<ActionItem> items = new ArrayList<>();

        Drawable icon = ViewBackgrounds.createCircleDrawable((int) UiUtils.dpToPx(k(), 8),
                UiUtils.getThemeAttrColor(k(), R.attr.colorAccent));
        items.add(new ActionItem(100, icon, a(R.string.name_a_z)));
        items.add(new ActionItem(101, icon, a(R.string.name_z_a)));
        items.add(new ActionItem(-1, null, ""));
        items.add(new ActionItem(110, icon, a(R.string.pkg_name_a_z)));
        items.add(new ActionItem(111, icon, a(R.string.pkg_name_z_a)));
        items.add(new ActionItem(-1, null, ""));

        items.add(new ActionItem(1010, icon, a(R.string.install_date_newest)));
        items.add(new ActionItem(1020, icon, a(R.string.install_date_oldest)));
        items.add(new ActionItem(-1, null, ""));
        items.add(new ActionItem(1011, icon, a(R.string.update_date_newest)));
        items.add(new ActionItem(1021, icon, a(R.string.update_date_oldest)));
        items.add(new ActionItem(-1, null, ""));

        items.add(new ActionItem(1005, icon, a(R.string.size_smallest)));
        items.add(new ActionItem(1006, icon, a(R.string.size_biggest)));

        return items;
    }

    @Override
    public List<ActionItem> getMultipleActions() {
        List<ActionItem> items = new ArrayList<>();

        Drawable icon = ViewBackgrounds.createCircleDrawable((int) UiUtils.dpToPx(k(), 8),
                UiUtils.getThemeAttrColor(k(), R.attr.colorAccent));
        items.add(new ActionItem(1110, icon, a(R.string.common_text_save_as)));
        items.add(new ActionItem(1111, icon, a(R.string.common_text_zip_and_save_as)));
        items.add(new ActionItem(-1, null, ""));
        items.add(new ActionItem(1120, icon, a(R.string.common_text_send)));
        items.add(new ActionItem(-1, null, ""));
        items.add(new ActionItem(1130, icon, a(R.string.share_play_store_link)));

        return items;
    }

    /********
     *
     * LifeCycle
     */
    @Override
    protected ItemHolder createLoadResult() {
        // Rescans only when the list is empty or a refresh is running, and only while m() is
        // non-null. Otherwise the cached list is reused.
        if ((apps == null || apps.size() < 1 || isRefreshing()) && m() != null) {
            InstalledAppScanner appScanner = new InstalledAppScanner();
            apps = appScanner.listInstalledApps(m());

            // Goes through runOnUiThread so the adapter is touched on the UI thread, whichever
            // thread this runs on.
            m().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.a(apps);
                }
            });
        }

        return super.createLoadResult();
    }

    @Override
    protected List<? extends ListItem> loadItems() {
        // Load mode 0 runs loadAppInfo before filtering. Any other mode filters the current data
        // only.
        if (getLoadMode() == 0) {
            return refreshVisibleHolders();
        } else {
            return updateHostPrimary();
        }
    }

    @Override
    protected List<? extends ListItem> loadItemsForQuery(String query) {
        return searchApps(query);
    }

    @Override
    public void shareSelectedItems(List<AppEntry2> selection) {
        ItemHolder result = new ItemHolder();
        // Shows the given selection as is, with no filtering or sorting.
        result.addItems(insertDividers(selection));

        onLoadResult(result);
    }

    @Override
    protected String getLoadingMessage() {
        return a(R.string.loading_apps);
    }

    /*********
     *
     * Callbacks
     *
     */
    public void onPackageRemoved(String pkgName) {
        if (adapter == null) {
            return;
        }

        // Order matters here. The row is first removed from the adapter, then the count is
        // recomputed from what remains, and last the app is dropped from apps so later rebuilds
        // leave it out.
        List<ListItem> items = adapter.f();
        if (!UiUtils.isNotEmpty(items)) {
            return;
        }

        int index = -1;

        for (int i = 0; i < items.size(); i++) {
            String p = items.get(i).b();
            if (pkgName.equals(p)) {
                index = i;
                break;
            }
        }

        // Notify deleted
        if (index >= 0) {
            adapter.e(index);
        }

        // Update info
        updateFilterCount(UiUtils.countIncomplete(adapter.f()));

        // Remove the current app
        removeAppByPackage(pkgName);
    }

}
