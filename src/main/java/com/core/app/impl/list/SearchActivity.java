/*
 * Hosts one list fragment under the tag "frag_tag" and reuses it when the activity is recreated.
 * The toolbar search button, the sort layout and the filter layout forward their clicks to that
 * fragment. Back presses first close a popup, then leave query mode, then leave selection mode,
 * and only then finish. Public setters let outside code update the sort and filter labels and the
 * search icon.
 */
package com.core.app.impl.list;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import app.util.getapk.R;

import com.core.app.impl.AppComponentProvider;
import com.core.app.impl.CoreApplication;
import com.core.app.impl.support.FbAdPool;
import com.core.app.impl.support.GmsAdPool;
import com.core.app.impl.detail.BaseActivity;

public class SearchActivity extends BaseActivity {

    private BaseListFragment fragment;
    private ImageButton searchButton;
    private View sortLayout;
    private View filterLayout;
    private TextView sortText;
    private TextView sortInfoText;
    private TextView filterText;
    private TextView filterInfoText;


    private void initState() {
    }

    @Override
    public void onBackPressed() {
        // A back press that arrives while finishing is ignored.
        if (isFinishing()) return;
        // The steps are checked in a fixed order, so with a popup open in selection mode the first
        // press closes only the popup.
        if (fragment != null && fragment.hasBackStep()) {
            if (fragment.dismissPopupIfShowing()) return;
            if (fragment.isQueryLoadMode()) {
                // This reuses the search button's click handler, which in QUERY mode restores the
                // search icon and calls onBackNavigation.
                searchButton.performClick();
                return;
            }
            if (fragment.isSelectionMode()) {
                fragment.exitSelectionMode();
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViews, and findViews must run before setListeners,
        // because setListeners attaches listeners to the fields that findViews fills.
        setContentView(R.layout.activity_main);
        initState();
        findViews();
        setListeners();
        // After recreation the fragment manager has already restored the fragment, so it is looked
        // up by tag instead of adding a second one.
        if (savedInstanceState != null) {
            fragment = (BaseListFragment) getSupportFragmentManager().findFragmentByTag("frag_tag");
        }
        // This is also reached when the lookup finds nothing. The new fragment is added under the
        // same tag, so the lookup above finds it next time.
        if (fragment == null) {
            fragment = new AppListFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.lo_container, fragment, "frag_tag")
                    .commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This releases every ad held by the two pools returned by getInstance.
        FbAdPool.getInstance().destroyAll();
        GmsAdPool.getInstance().destroyAll();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    protected void setListeners() {
        // The settings screen opens only when the application has a registry, and the registry
        // supplies the activity class.
        findViewById(R.id.ib_app_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CoreApplication app = (CoreApplication) getApplication();
                AppComponentProvider registry = app.getRegistry();
                if (registry == null) return;
                startActivity(new Intent(SearchActivity.this, registry.getSettingsClass()));
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragment == null) return;
                // MAIN shows the filter icon and opens search, and SELECTION does the same with the
                // select-multiple icon. SEARCH and QUERY restore the search icon and navigate back.
                // INIT and any other value change nothing.
                if (fragment.getLoadMode() == BaseListFragment.LOAD_MODE_INIT) return;
                switch (fragment.getLoadMode()) {
                    case BaseListFragment.LOAD_MODE_MAIN:
                        showFilterIcon();
                        break;
                    case BaseListFragment.LOAD_MODE_SELECTION:
                        showSelectMultipleIcon();
                        break;
                    case BaseListFragment.LOAD_MODE_SEARCH:
                    case BaseListFragment.LOAD_MODE_QUERY:
                        showSearchIcon();
                        break;
                }
            }
        });
        sortLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragment != null) {
                    // The clicked view is passed on, so the fragment can show the sort popup next
                    // to it.
                    fragment.showSecondaryPopup(v);
                }
            }
        });
        filterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragment != null) {
                    // The filter popup also receives the clicked view.
                    fragment.showPopupActions(v);
                }
            }
        });
    }

    private void showSearchIcon() {
        // The icon changes first, and then the fragment navigates back from search or query.
        searchButton.setImageResource(R.drawable.ic_search_white_24dp);
        if (fragment != null) {
            fragment.onBackNavigation();
        }
    }

    private void showFilterIcon() {
        // The filter icon marks that search is open, and then the fragment shows its search.
        searchButton.setImageResource(R.drawable.ic_filter_white_24dp);
        if (fragment != null) {
            fragment.showSearch();
        }
    }

    private void showSelectMultipleIcon() {
        // This opens search in the same way as showFilterIcon, but with the select-multiple icon.
        searchButton.setImageResource(R.drawable.ic_select_multiple_white_24dp);
        if (fragment != null) {
            fragment.showSearch();
        }
    }

    public void setSortInfo(String sortBy, String sortHeader) {
        // sortBy goes to the sort label and sortHeader to the info line below it.
        sortText.setText(sortBy);
        sortInfoText.setText(sortHeader);
    }

    public void setFilterInfo(String filter) {
        // Only the info line changes; setFilterText sets both filter labels.
        filterInfoText.setText(filter);
    }

    public void setFilterText(String filterText, String filterInfo) {
        this.filterText.setText(filterText);
        filterInfoText.setText(filterInfo);
    }

    /**
     * SEARCH shows the filter icon, QUERY the select-multiple icon, and every other mode the
     * search icon. These are the icons the click handler sets when leaving MAIN and SELECTION.
     */
    public void updateSearchIcon(int loadMode) {
        switch (loadMode) {
            case BaseListFragment.LOAD_MODE_SEARCH:
                searchButton.setImageResource(R.drawable.ic_filter_white_24dp);
                break;
            case BaseListFragment.LOAD_MODE_QUERY:
                searchButton.setImageResource(R.drawable.ic_select_multiple_white_24dp);
                break;
            default:
                searchButton.setImageResource(R.drawable.ic_search_white_24dp);
                break;
        }
    }

    protected void findViews() {
        // The result types are inferred from the fields through the generic findViewById.
        searchButton = findViewById(R.id.ib_search);
        sortLayout = findViewById(R.id.lo_sort);
        filterLayout = findViewById(R.id.lo_filter);
        sortText = findViewById(R.id.tv_sort);
        sortInfoText = findViewById(R.id.tv_sort_info);
        filterText = findViewById(R.id.tv_filter);
        filterInfoText = findViewById(R.id.tv_filter_info);
    }

}
