/*
 * Lists installed apps. createLoadResult scans the device into the cached apps list when that list
 * is empty or a refresh is running. loadItems then builds the displayed list by filtering the
 * cache, and loadItemsForQuery builds it by searching the cache; both pass their result through
 * insertAdPlaceholders. Menu picks become filter and sort codes stored in AppSettings, followed by
 * reloadData. Selection actions save or share the chosen apps and then leave selection mode.
 * Tapping an app opens the detail screen for a result, and a returned package name removes that
 * app from the adapter and the cache.
 */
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
import com.core.app.impl.view.action.ActionItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Installed-app list. Filter and sort values come from AppSettings. Search, selection actions and
 * the per-app detail screen are handled here.
 */
public class AppListFragment extends BaseListFragment
        implements AdvancedSearchDialog.SearchListener<AppEntry2>{

    /**
     * Cache of scanned entries, shared by loading, filtering, search, the advanced search dialog
     * and removal. It stays null until the first scan, and each rescan replaces it.
     */
    private List<AppEntry2> apps;

    /*********
     *
     * Filter methods
     *
     * *********/
    @Override
    protected String getItemCountLabel(int count) {
        // Only counts above 1 take the plural string. Both 0 and 1 use the singular label.
        return getString(count > 1 ? R.string.apps : R.string.app);
    }

    @Override
    protected CharSequence getSearchHint() {
        return getString(R.string.search_app);
    }

    @Override
    protected boolean isSelectable() {
        return true;
    }

    /**********
     *
     * Loading data
     */
    private List<? extends ListItem> loadAppInfoAndFilter() {
        // Returns null unless isAdded() is true and apps is non-empty. loadAppInfo runs before the
        // list is built.
        if (isAdded()) {
            if (apps != null && apps.size() > 0) {
                // filterApps then works on these same entries after loadAppInfo has processed
                // them.
                AppInfoLoader.getInstance().loadAppInfo(getContext(), apps);
                return filterApps();
            }
        }

        return null;
    }

    private List<? extends ListItem> filterApps() {
        // Both values are read on every call, so a change saved by onMenuItemSelected takes effect
        // on the next reload.
        int filterType = AppSettings.getInstance().getFilter();
        int sortType = AppSettings.getInstance().getSort();

        if (apps != null && apps.size() > 0) {
            List result = new ArrayList<>();

            for (AppEntry2 item : apps) {
                // Skip no completed item
                if (item.getTitle() == null) {
                    continue;
                }

                // Filter 1: non-system apps only
                if (filterType == 1 && item.isSystemApp()) {
                    continue;
                }

                // Filter 2: system apps only
                if (filterType == 2 && !item.isSystemApp()) {
                    continue;
                }

                result.add(item);
            }

            // In selection mode, selected items are added back even when the filter dropped them,
            // so a selection survives a filter change. For example, with filter 2 (system only) a
            // selected non-system app stays listed. contains() prevents a second copy of an item
            // that passed the filter.
            if (isSelectionMode() && UiUtils.isNotEmpty(selectedItems)) {
                for (ListItem item : selectedItems) {
                    if (!result.contains(item)) {
                        result.add(item);
                    }
                }
            }

            // The order comes from the items' own compareTo, because the raw list is sorted by
            // natural ordering.
            Collections.sort(result);

            return insertAdPlaceholders(result);
        }

        return null;
    }

    /**
     * Same as filterApps, but without the loadAppInfo pass that loadAppInfoAndFilter runs first.
     */
    private List<? extends ListItem> refilterApps() {
        return filterApps();
    }

    private List<? extends ListItem> searchApps(String query) {
        if (TextUtils.isEmpty(query)) {
            // An empty query returns the whole list. The null-title skip and the filter setting are
            // not applied here.
            return insertAdPlaceholders(apps);
        }

        // Example: the query "Cam" matches the title "camera" through lower-casing. The package
        // check is case-sensitive, so "Cam" does not match a package "org.sample.cam" on that
        // check alone.
        if (apps != null && apps.size() > 0) {
            List<AppEntry2> filteredApps = new ArrayList<>();

            for (AppEntry2 app : apps) {
                String appName = app.getTitle();
                // Skips items with a null title. An item matches when the lower-cased title
                // contains the lower-cased query, or the unchanged package name contains the query.
                if (appName == null
                        || (!appName.toLowerCase().contains(query.toLowerCase())
                        && !app.getPackageName().contains(query))) {
                    continue;
                }

                filteredApps.add(app);
            }

            return insertAdPlaceholders(filteredApps);
        }

        return null;
    }

    /**
     * Removes the first entry whose package name equals pkgName. It does nothing on an empty list
     * or when there is no match. pkgName must be non-null.
     */
    private void removeAppByPackage(String pkgName) {
        if (!UiUtils.isNotEmpty(apps)) {
            return;
        }

        int size = apps.size();
        int index = -1;
        for (int i = 0; i < size; i++) {
            String packageName = apps.get(i).getPackageName();
            if (pkgName.equals(packageName)) {
                index = i;
                break;
            }
        }

        // index stays -1 when nothing matches, so the list is left unchanged.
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
        // Counts only AppEntry2 items that are not ignored. Other ListItem types are never counted.
        int count = 0;
        // Example: three apps plus one ignored placeholder give 3. This keeps placeholders out of
        // the item count label.
        if (UiUtils.isNotEmpty(items)) {
            for (ListItem item : items) {
                if (item instanceof AppEntry2) {
                    if (!((AppEntry2) item).isIgnored()) {
                        count++;
                    }
                }
            }
        }

        return count;
    }

    /**********
     *
     * Callbacks
     */
    // Result of the app detail screen
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1001 is the request code used when onItemClick opens the detail screen. A returned
        // package name is treated as a removal.
        if (requestCode == 1001
                && resultCode == Activity.RESULT_OK) {

            // A result without an Intent carries no package, so there is nothing to remove.
            if (data == null) {
                return;
            }

            String pkgName = data.getStringExtra("com.core.app.impl.intent.data.pkg_name");
            if (!TextUtils.isEmpty(pkgName)) {
                // Reached only with a non-empty name, which onPackageRemoved needs because it
                // calls pkgName.equals.
                onPackageRemoved(pkgName);
            }
        }
    }

    @Override
    public void onConditionsChanged(AdvancedSearchDialog dialog, SparseArray<List<ScanItem>> result) {
        // From installed apps
        if (dialog != null) {
            // The result argument is not read. The search always runs over the whole cached list,
            // whatever the current filter.
            dialog.startSearch(apps);
        }
    }

    @Override
    public void onMenuItemSelected(ActionItem item) {
        // Menu ids map onto AppSettings codes. Id 0 becomes filter 0, id 1 (system) becomes filter
        // 2, and id 2 (non-system) becomes filter 1, which matches the codes filterApps tests.
        // Sort ids 100, 101, 110 and 111 become 0, 1, 10 and 11; the date and size ids pass
        // through unchanged.
        int action = item.getId();

        // -1 means "no change"; the checks after the switch skip it.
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
                exitSelectionMode();
                break;
            case 1111:
                // Save and zip
                startBatchFromSelection(true);
                exitSelectionMode();
                break;

            case 1120:
                // Share
                shareSelection(false);
                exitSelectionMode();
                break;
            case 1121:
                // Share and zip
                shareSelection(true);
                exitSelectionMode();
                break;

            case 1130:
                // Share Google Play Store link
                shareSelectedLinks();
                exitSelectionMode();
                break;
        }

        // A setting is saved and the list reloaded only when the picked value differs from the
        // stored one. For example, picking "System apps" while the filter is 0 stores 2 and
        // reloads; picking it again does nothing. Ids with no case, such as -1, change nothing.
        boolean reload = false;
        if (filterChanged
                && filter >= 0
                && AppSettings.getInstance().getFilter() != filter) {
            AppSettings.getInstance().setFilter(filter);
            AppSettings.getInstance().savePrefs(getContext());
            reload = true;
        }

        if (sortChanged
                && sort >= 0
                && AppSettings.getInstance().getSort() != sort) {
            AppSettings.getInstance().setSort(sort);
            AppSettings.getInstance().savePrefs(getContext());
            reload = true;
        }

        if (reload) {
            reloadData();
        }
    }

    @Override
    public boolean onItemClick(View v, BaseViewHolder holder) {
        // When the base class consumes the click, no detail screen opens.
        if (super.onItemClick(v, holder)) {
            return true;
        }

        if (holder instanceof AppItemHolder) {
            // An AppItemHolder is assumed to hold an AppEntry2; the cast fails for any other item
            // type.
            AppEntry2 app = (AppEntry2) holder.getItem();

            // The click on an ad placeholder is consumed with no action.
            if (app.isIgnored()) {
                return true;
            }

            AppComponentProvider provider = ((CoreApplication)getActivity().getApplication()).getRegistry();
            // Without a registry the click is still consumed, but nothing opens.
            if (provider == null) {
                return true;
            }

            // App selected, open its detail screen
            Intent detailIntent = new Intent(getActivity(), provider.getDetailClass());

            // Passes the name, package name and system flag to the detail screen as title,
            // subtitle and system-app flag, with id 0.
            TaskState taskState = new TaskState();
            taskState.setId(0);
            taskState.setTitle(app.getTitle());
            taskState.setSubtitle(app.getPackageName());
            taskState.setSystemApp(app.isSystemApp());

            detailIntent.putExtra("com.core.app.impl.intent.app_data_temp", taskState);

            // The detail screen answers with the package when the app was uninstalled
            startActivityForResult(detailIntent, 1001);
        }

        // Every path that is not handled above also returns true, including holders of other
        // types.
        return true;
    }

    /**********
     *
     * Popup menu
     */
    @Override
    public List<ActionItem> getPopupActions() {
        List<ActionItem> items = new ArrayList<>();

        // An 8 dp circle tinted with the theme accent colour. One Drawable instance is shared by
        // every entry in the list.
        Drawable icon = ViewBackgrounds.createCircleDrawable((int) UiUtils.dpToPx(getContext(), 8),
                UiUtils.getThemeAttrColor(getContext(), R.attr.colorAccent));
        items.add(new ActionItem(0, icon, getString(R.string.all_apps)));
        // Entries with id -1, no icon and empty text match no case in onMenuItemSelected, so
        // picking one changes nothing.
        items.add(new ActionItem(-1, null, ""));
        items.add(new ActionItem(2, icon, getString(R.string.non_system_apps)));
        items.add(new ActionItem(1, icon, getString(R.string.system_apps)));

        return items;
    }

    @Override
    public List<ActionItem> getSecondaryPopupActions() {
        List<ActionItem> items = new ArrayList<>();

        Drawable icon = ViewBackgrounds.createCircleDrawable((int) UiUtils.dpToPx(getContext(), 8),
                UiUtils.getThemeAttrColor(getContext(), R.attr.colorAccent));
        // These ids are translated into sort codes in onMenuItemSelected. Name and package sorts
        // map to 0, 1, 10 and 11; the date and size ids are stored as they are.
        items.add(new ActionItem(100, icon, getString(R.string.name_a_z)));
        items.add(new ActionItem(101, icon, getString(R.string.name_z_a)));
        items.add(new ActionItem(-1, null, ""));
        items.add(new ActionItem(110, icon, getString(R.string.pkg_name_a_z)));
        items.add(new ActionItem(111, icon, getString(R.string.pkg_name_z_a)));
        items.add(new ActionItem(-1, null, ""));

        items.add(new ActionItem(1010, icon, getString(R.string.install_date_newest)));
        items.add(new ActionItem(1020, icon, getString(R.string.install_date_oldest)));
        items.add(new ActionItem(-1, null, ""));
        items.add(new ActionItem(1011, icon, getString(R.string.update_date_newest)));
        items.add(new ActionItem(1021, icon, getString(R.string.update_date_oldest)));
        items.add(new ActionItem(-1, null, ""));

        items.add(new ActionItem(1005, icon, getString(R.string.size_smallest)));
        items.add(new ActionItem(1006, icon, getString(R.string.size_biggest)));

        return items;
    }

    @Override
    public List<ActionItem> getMultipleActions() {
        List<ActionItem> items = new ArrayList<>();

        Drawable icon = ViewBackgrounds.createCircleDrawable((int) UiUtils.dpToPx(getContext(), 8),
                UiUtils.getThemeAttrColor(getContext(), R.attr.colorAccent));
        // Each id runs its action in onMenuItemSelected and then exits selection mode.
        items.add(new ActionItem(1110, icon, getString(R.string.common_text_save_as)));
        items.add(new ActionItem(1111, icon, getString(R.string.common_text_zip_and_save_as)));
        items.add(new ActionItem(-1, null, ""));
        items.add(new ActionItem(1120, icon, getString(R.string.common_text_send)));
        items.add(new ActionItem(-1, null, ""));
        items.add(new ActionItem(1130, icon, getString(R.string.share_play_store_link)));

        return items;
    }

    /********
     *
     * LifeCycle
     */
    @Override
    protected ItemHolder createLoadResult() {
        // Rescans only when the list is empty or a refresh is running, and only while getActivity()
        // is non-null. Otherwise the cached list is reused.
        if ((apps == null || apps.size() < 1 || isRefreshing()) && getActivity() != null) {
            // The scan replaces the cache before the base class builds the result.
            InstalledAppScanner appScanner = new InstalledAppScanner();
            apps = appScanner.listInstalledApps(getActivity());

            // Posted with runOnUiThread, so the adapter is only touched on the main thread. The
            // runnable reads the apps field when it runs, not when it is posted.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.setItems(apps);
                }
            });
        }

        return super.createLoadResult();
    }

    @Override
    protected List<? extends ListItem> loadItems() {
        // Load mode INIT runs loadAppInfo before filtering. Any other mode filters the current data
        // only.
        if (getLoadMode() == LOAD_MODE_INIT) {
            return loadAppInfoAndFilter();
        } else {
            return refilterApps();
        }
    }

    @Override
    protected List<? extends ListItem> loadItemsForQuery(String query) {
        return searchApps(query);
    }

    @Override
    public void onResultsReady(List<AppEntry2> selection) {
        // Results from the advanced search are wrapped with placeholders the same way as normal
        // loads, then shown through onLoadResult.
        ItemHolder result = new ItemHolder();
        result.addItems(insertAdPlaceholders(selection));

        onLoadResult(result);
    }

    @Override
    protected String getLoadingMessage() {
        return getString(R.string.loading_apps);
    }

    /*********
     *
     * Callbacks
     *
     */
    public void onPackageRemoved(String pkgName) {
        // Nothing happens before the adapter exists or while it is empty.
        if (adapter == null) {
            return;
        }

        List<ListItem> items = adapter.getItems();
        if (!UiUtils.isNotEmpty(items)) {
            return;
        }

        int index = -1;

        for (int i = 0; i < items.size(); i++) {
            // Adapter items carry the package name in getDescription, so the first item whose
            // description equals pkgName is the one removed.
            String packageName = items.get(i).getDescription();
            if (pkgName.equals(packageName)) {
                index = i;
                break;
            }
        }

        // Notify deleted
        if (index >= 0) {
            adapter.removeItemAt(index);
        }

        // Update info
        updateFilterCount(UiUtils.countIncomplete(adapter.getItems()));

        // Remove the current app
        removeAppByPackage(pkgName);
    }

}
