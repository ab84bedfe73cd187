/*
 * Binds a row for an APK file, which is identified by its folder plus label: the name, folder,
 * size, date, version, install state, thumbnail and selection mark. The build type is filled in
 * lazily. setItem first shows "-" and then looks the type up in a shared cache keyed by the file
 * path. If the cache has no value, a background task computes the type, stores it on the entry and
 * in the cache, and then updates the row. release stops both the thumbnail load and that task, so
 * a recycled row gets no late results.
 */
package com.core.app.impl.holder;

import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.getapk.R;

import com.core.app.impl.list.folder.ListItem;
import com.core.app.impl.apkinfo.AppEntry;
import com.core.app.impl.support.ApkInfoCache;
import com.core.app.impl.support.ColorPalette;
import com.core.app.impl.task.ExecutorHolder;
import com.core.app.impl.imageloader.ImageLoader;
import com.core.app.impl.util.ApkInfo;
import com.core.app.impl.util.UiUtils;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;

public class AppSmallHolder extends BaseViewHolder {

    protected ImageView thumbView;
    protected TextView nameView;
    protected TextView sourceView;
    protected TextView sizeView;
    protected TextView modifyTimeView;
    protected TextView installedView;
    protected ImageView selectedView;
    protected TextView buildTypeView;
    protected TextView versionNameView;
    protected View foregroundView;

    /**
     * This holds at most one task per holder, and each new load replaces it after cancelling the
     * previous one.
     */
    private AsyncTask<Void, Void, Void> loadTask;

    public AppSmallHolder(OnItemClickListener listener, View view) {
        super(listener, view);
    }

    /**
     * cancel(true) may interrupt the worker thread. A cancelled AsyncTask runs onCancelled instead
     * of onPostExecute, so a task started for the entry this row showed before can never write
     * into the rebound row.
     */
    private void cancelLoad() {
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }
    }

    /**
     * Shows nothing new until the cache is ready. A cached 0 counts as missing and starts a load.
     * A task still running for the row's previous entry is cancelled first on every path.
     */
    private void loadBuildType() {
        cancelLoad();
        // While the cache is not ready, the row keeps the "-" that setItem set.
        if (!ApkInfoCache.getInstance().isReady()) {
            return;
        }
        // The cast holds because this method is only called from setItem's AppEntry branch.
        final AppEntry app = (AppEntry) getItem();
        // The key is the folder, the platform separator and the label. For example, folder
        // "/sdcard/Download" and label "a.apk" give "/sdcard/Download/a.apk". This is the same key
        // that the background task writes under.
        int buildType = ApkInfoCache.getInstance().getCachedBuildType(app.getFolder() + File.separatorChar + app.getLabel());
        if (buildType != 0) {
            showBuildTypeText(buildType);
            return;
        }
        loadBuildInfo(app);
    }

    private void loadBuildInfo(final AppEntry entry) {
        cancelLoad();
        // A non-zero build type on the entry was computed before and is shown without a task.
        if (entry.getBuildType() != 0) {
            showBuildType(entry);
            return;
        }
        // doInBackground runs off the main thread and touches no views. onPostExecute runs on the
        // main thread, so only it updates buildTypeView.
        loadTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                String path = entry.getFolder() + File.separatorChar + entry.getLabel();
                int buildType = ApkInfo.getArchiveBuildType(getContext(), path);
                // Storing the result on the entry lets a later bind of the same entry take the
                // early return above without a new task.
                entry.setBuildType(buildType);
                ApkInfoCache.getInstance().put(path, buildType);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                showBuildType(entry);
            }
        };
        // If the executor rejects the task, the row keeps "-" until the next bind tries again.
        try {
            loadTask.executeOnExecutor(ExecutorHolder.EXECUTOR);
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * This renders the type stored on the entry, while showBuildTypeText renders a type read from
     * the cache. Both skip when the layout has no build-type view.
     */
    private void showBuildType(AppEntry app) {
        if (buildTypeView != null) {
            buildTypeView.setText(ApkInfo.getBuildTypeName(app.getBuildType()));
        }
    }

    // 0 not installed, 10 installed, 100 older installed, 500 newer installed, 900 unknown
    private void showInstallState(int installState) {
        // Any state not listed clears the text and leaves color at 0, which setTextColor applies
        // as fully transparent.
        int color = 0;
        switch (installState) {
            case 0:
                installedView.setText(getContext().getString(R.string.not_installed));
                color = ContextCompat.getColor(getContext(), R.color.text_normal_color_secondary);
                break;
            case 10:
                installedView.setText(getContext().getString(R.string.installed));
                color = ContextCompat.getColor(getContext(), R.color.installed);
                break;
            case 100:
                installedView.setText(getContext().getString(R.string.old_version));
                color = ContextCompat.getColor(getContext(), R.color.old_version);
                break;
            case 500:
                installedView.setText(getContext().getString(R.string.new_version));
                color = ContextCompat.getColor(getContext(), R.color.new_version);
                break;
            case 900:
                installedView.setText("Ukn");
                color = ContextCompat.getColor(getContext(), R.color.text_normal_color_secondary);
                break;
            default:
                installedView.setText(null);
                break;
        }
        installedView.setTextColor(color);
    }

    @Override
    protected void initViews() {
        super.initViews();
        thumbView = findView(R.id.iv_app_thumb);
        nameView = findView(R.id.tv_name);
        sourceView = findView(R.id.tv_src);
        sizeView = findView(R.id.tv_size);
        modifyTimeView = findView(R.id.tv_modify_time);
        installedView = findView(R.id.tv_installed);
        selectedView = findView(R.id.iv_selected);
        buildTypeView = findView(R.id.tv_build_type);
        versionNameView = findView(R.id.tv_v_name);
        foregroundView = findView(R.id.view_fg);
        // Clicks on the foreground view go to this holder's own click handling, and long clicks go
        // through dispatchLongClick.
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
        // Both loads are stopped so that neither can finish into a view that now shows another
        // entry.
        ImageLoader.getInstance().cancelLoad(thumbView);
        cancelLoad();
    }

    @Override
    public void setItem(ListItem item) {
        super.setItem(item);
        // Without an item view there is nothing to bind, so only the base class keeps the item.
        if (itemView == null)
            return;
        // Items that are not an AppEntry leave every view showing what it showed before.
        if (item instanceof AppEntry) {
            AppEntry app = (AppEntry) item;
            // Locale.US keeps the number in ASCII digits whatever the device locale is; the result
            // reads like "3. a.apk".
            nameView.setText(String.format(Locale.US, "%1$d. %2$s", UiUtils.getNextIndex(getAdapterPosition()), app.getLabel()));
            sourceView.setText(app.getFolder());
            sizeView.setText(app.getSizeText());
            modifyTimeView.setText(app.getDateText(getContext()));
            versionNameView.setText(app.getVersionName());
            showInstallState(app.getInstallState());
            // The thumbnail is loaded from the file path, and R.drawable.img_apk_def is passed as
            // the fallback image.
            ImageLoader.getInstance().displayImage(thumbView, app.getFolder() + File.separatorChar + app.getLabel(), 10, R.drawable.img_apk_def, 1);
            if (app.isSelected()) {
                // The color of the selection mark depends on the row's adapter position, so
                // neighbouring selected rows can differ.
                selectedView.setBackgroundColor(ColorPalette.getInstance().getColor(getAdapterPosition()));
                selectedView.setVisibility(View.VISIBLE);
            } else {
                selectedView.setBackgroundColor(Color.TRANSPARENT);
                selectedView.setVisibility(View.GONE);
            }
            // Load build type
            buildTypeView.setText("-");
            // The "-" set just before stays until the cache or the task supplies a type.
            loadBuildType();
        }
    }

    private void showBuildTypeText(int buildType) {
        if (buildTypeView != null) {
            buildTypeView.setText(ApkInfo.getBuildTypeName(buildType));
        }
    }
}
