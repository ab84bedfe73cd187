/*
 * Maps the app's three bound layouts to their binding classes. getLayoutId turns the tag on an
 * inflated root into a layout id, and getDataBinder turns that id and the root view into a new
 * binding. The array and id-to-name lookups have no entries to match, so they always give null.
 */
package android.databinding;

import android.view.View;

import app.util.getapk.R;

import com.core.app.impl.detail2.AppDetailBinding;
import com.core.app.impl.detail2.DialogSelectColorBinding;
import com.core.app.impl.detail2.LoadingLayoutBinding;

/**
 * What a data-binding compiler would generate: maps each bound layout of the app to its binding
 * class. The binding runtime creates one and asks it for every layout it inflates or binds.
 */
public class DataBinderMapper {

    // The manifest's minSdkVersion.
    static final int TARGET_MIN_SDK = 16;

    /**
     * Each matching branch builds a fresh binding over the given root. Any other layout id,
     * including the 0 that getLayoutId gives for an unknown tag, returns null.
     */
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        if (layoutId == R.layout.activity_app_detail) {
            return new AppDetailBinding(bindingComponent, view);
        } else if (layoutId == R.layout.layout_loading) {
            return new LoadingLayoutBinding(bindingComponent, view);
        } else if (layoutId == R.layout.dialog_select_color) {
            return new DialogSelectColorBinding(bindingComponent, view);
        }
        return null;
    }

    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        // No bound layout has a merge root.
        return null;
    }

    /**
     * Only tags ending in _0 are recognised. A tag that is unknown or null fails every equals test
     * and gives 0.
     */
    public int getLayoutId(String tag) {
        if ("layout/activity_app_detail_0".equals(tag)) {
            return R.layout.activity_app_detail;
        } else if ("layout/layout_loading_0".equals(tag)) {
            return R.layout.layout_loading;
        } else if ("layout/dialog_select_color_0".equals(tag)) {
            return R.layout.dialog_select_color;
        }
        return 0;
    }

    public String convertBrIdToString(int id) {
        // No layout declares a variable.
        return null;
    }
}
