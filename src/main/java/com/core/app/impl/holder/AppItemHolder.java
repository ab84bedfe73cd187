package com.core.app.impl.holder;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.getapk.R;

import com.core.app.impl.list.folder.ListItem;
import com.core.app.impl.apkinfo.AppEntry2;
import com.core.app.impl.settings.AppSettings;
import com.core.app.impl.support.ColorPalette;
import com.core.app.impl.imageloader.ImageLoader;
import com.core.app.impl.util.UiUtils;

import java.util.Locale;

/**
 * Row for AppEntry2. Views missing from a layout stay null, and whether extraInfoView exists
 * decides how the sort info is laid out.
 */
public class AppItemHolder extends BaseViewHolder {

    protected ImageView thumbView;
    protected TextView nameView;
    protected TextView pkgNameView;
    protected TextView typeView;
    protected TextView sortInfoView;
    protected TextView extraInfoView;
    protected ImageButton menuButton;
    protected ImageView selectedView;
    protected View foregroundView;

    public AppItemHolder(OnItemClickListener listener, View view) {
        super(listener, view);
    }

    /**
     * With no sort-info view nothing is shown. With an extra-info view, showSizeInfo handles both
     * lines instead.
     */
    private void showExtraInfo(AppEntry2 app) {
        if (sortInfoView == null) return;
        if (extraInfoView != null) {
            showSizeInfo(app);
            return;
        }
        int sort = AppSettings.getInstance().getSort();
        String text = app.getVersionName();
        String sortInfo = null;
        // Any sort not listed leaves sortInfo null, so only the version name is shown.
        switch (sort) {
            // size sorts
            case 1005:
            case 1006:
                sortInfo = getContext().getString(R.string.size_, app.formatSize());
                break;
            // install time sorts
            case 1010:
            case 1020:
                // Install time is left out when isSystemApp is true.
                if (!app.isSystemApp()) {
                    sortInfo = getContext().getString(R.string.installed_, app.formatInstallTime(getContext()));
                }
                break;
            // update time sorts
            case 1011:
            case 1021:
                // Update time is left out only when isSystemApp is true and the update time is not
                // after the install time.
                if (!app.isSystemApp() || app.getUpdateTime() > app.getInstallTime()) {
                    sortInfo = getContext().getString(R.string.updated_, app.formatUpdateTime(getContext()));
                }
                break;
        }
        // The version name and info are joined by two spaces, so "1.0" and "Size: 5 MB" give "1.0
        // Size: 5 MB". Without info the version name shows alone, and the view is hidden only when the
        // result is null.
        if (text != null && text.length() > 0 && sortInfo != null) {
            text = text + "  " + sortInfo;
        } else if (sortInfo != null) {
            text = sortInfo;
        }
        sortInfoView.setText(text);
        if (text == null) {
            sortInfoView.setVisibility(View.GONE);
        } else {
            sortInfoView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called only when both sortInfoView and extraInfoView are non-null, as checked by
     * showExtraInfo.
     */
    private void showSizeInfo(AppEntry2 app) {
        String sizeText = getContext().getString(R.string.size_, app.formatSize());
        sortInfoView.setText(sizeText);
        int sort = AppSettings.getInstance().getSort();
        String timeText = "";
        // install time sorts show the install time, all others the update time
        if (sort != 1010 && sort != 1020) {
            // The same rule as the update-time case in showExtraInfo. Install-time sorts use the
            // install time instead.
            if (!app.isSystemApp() || app.getUpdateTime() > app.getInstallTime()) {
                timeText = getContext().getString(R.string.updated_, app.formatUpdateTime(getContext()));
            }
        } else if (!app.isSystemApp()) {
            timeText = getContext().getString(R.string.installed_, app.formatInstallTime(getContext()));
        }
        // The two spaces are always added, even when timeText stays empty. An app without a version
        // name shows nothing in its place.
        String extraInfo = String.format(Locale.US, "%1$s  %2$s", app.getVersionName() == null ? "" : app.getVersionName(), timeText);
        extraInfoView.setText(extraInfo);
    }

    @Override
    protected void initViews() {
        super.initViews();
        thumbView = findView(R.id.iv_app_thumb);
        nameView = findView(R.id.tv_name);
        pkgNameView = findView(R.id.tv_pkg_name);
        typeView = findView(R.id.tv_app_type);
        sortInfoView = findView(R.id.tv_sort_info);
        extraInfoView = findView(R.id.tv_extra_info);
        menuButton = findView(R.id.ib_menu);
        selectedView = findView(R.id.iv_selected);
        foregroundView = findView(R.id.view_fg);
        if (foregroundView != null) {
            foregroundView.setOnClickListener(this);
            foregroundView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return dispatchLongClick(v);
                }
            });
        }
    }

    @Override
    public void release() {
        // Only the thumbnail load needs cancelling, because this holder starts no task of its own.
        ImageLoader.getInstance().cancelLoad(thumbView);
    }

    @Override
    public void setItem(ListItem item) {
        super.setItem(item);
        if (itemView == null)
            return;
        if (item instanceof AppEntry2) {
            AppEntry2 app = (AppEntry2) item;
            nameView.setText(String.format(Locale.US, "%1$d. %2$s", UiUtils.getNextIndex(getAdapterPosition()), app.getLabel()));
            pkgNameView.setText(app.getDescription());
            // isSystemApp takes priority over isIgnored for the type label.
            if (app.isSystemApp()) {
                typeView.setVisibility(View.VISIBLE);
                typeView.setText(getContext().getString(R.string.system));
            } else if (app.isIgnored()) {
                typeView.setVisibility(View.VISIBLE);
                typeView.setText(getContext().getString(R.string.ad));
            } else {
                typeView.setVisibility(View.GONE);
                typeView.setText(null);
            }
            showExtraInfo(app);
            // Thumbnails here are keyed by package name, not by file path.
            ImageLoader.getInstance().displayImage(thumbView, app.getPackageName(), 0, 0, 1);
            if (app.isSelected()) {
                selectedView.setBackgroundColor(ColorPalette.getInstance().getColor(getAdapterPosition()));
                selectedView.setVisibility(View.VISIBLE);
            } else {
                selectedView.setBackgroundColor(Color.TRANSPARENT);
                selectedView.setVisibility(View.GONE);
            }
        }
    }
}
