/*
 * Binds the app detail screen's layout. The constructor fills 43 view slots from the inflated root
 * through mapBindings and keeps them as fields, most of them public so callers can fill them in.
 * Slot 0 is the root frame and slot 1 is the frame that holds an included loading layout, whose
 * own binding sits in slot 2. Slots 3 to 42 are views found by ID. No variables or expressions are
 * bound here, so binding work is only a dirty flag plus forwarding invalidation and execution to
 * the included loading binding.
 */
package com.core.app.impl.detail2;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.NestedScrollView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.util.getapk.R;

import com.core.app.impl.view.MyTextView;
import com.google.android.gms.ads.AdView;

public class AppDetailBinding extends ViewDataBinding {

    /**
     * Describes the single include: the view in slot 1 holds one "layout_loading" include, and its
     * binding is stored in slot 2. The size, 43, must equal the slot count passed to mapBindings.
     */
    private static final ViewDataBinding.IncludedLayouts includedLayouts;

    /**
     * Maps view IDs to slot indexes for views that carry no binding tag. mapBindings puts each
     * view it finds by ID at the mapped index of the bindings array, and the constructor then
     * casts that array entry by entry.
     */
    private static final SparseIntArray viewIndexes;

    static {
        includedLayouts = new ViewDataBinding.IncludedLayouts(43);
        // The arguments are the containing slot, the include's layout names, the slot for each
        // include's binding, and the layout resource for each include.
        includedLayouts.setIncludes(1, new String[]{"layout_loading"},
                new int[]{2}, new int[]{R.layout.layout_loading});
        viewIndexes = new SparseIntArray();
        // Indexes 3 to 42 run with no gaps or repeats. Changing an index means changing the
        // matching cast in the constructor too, or a field gets the wrong view or a
        // ClassCastException.
        viewIndexes.put(R.id.appbar_header, 3);
        viewIndexes.put(R.id.collapse_toolbar, 4);
        viewIndexes.put(R.id.img_app_detail_icon_header, 5);
        viewIndexes.put(R.id.tv_app_detail_version_code_name, 6);
        viewIndexes.put(R.id.lo_quick_action, 7);
        viewIndexes.put(R.id.ib_back, 8);
        viewIndexes.put(R.id.tv_app_detail_name, 9);
        viewIndexes.put(R.id.scroll_view, 10);
        viewIndexes.put(R.id.lo_content, 11);
        viewIndexes.put(R.id.lo_shimmer, 12);
        viewIndexes.put(R.id.gg_ad_view_80, 13);
        viewIndexes.put(R.id.tv_pre_ad, 14);
        viewIndexes.put(R.id.tv_checksum, 15);
        viewIndexes.put(R.id.tv_checksum_result, 16);
        viewIndexes.put(R.id.pb_checksum, 17);
        viewIndexes.put(R.id.tv_app_detail_installed_time, 18);
        viewIndexes.put(R.id.tv_app_detail_updated_time, 19);
        viewIndexes.put(R.id.tv_app_detail_package_name, 20);
        viewIndexes.put(R.id.tv_app_detail_min_sdk, 21);
        viewIndexes.put(R.id.tv_app_detail_backup_agent_name, 22);
        viewIndexes.put(R.id.tv_app_detail_main_class_name, 23);
        viewIndexes.put(R.id.tv_app_detail_target_sdk, 24);
        viewIndexes.put(R.id.tv_app_detail_data_path, 25);
        viewIndexes.put(R.id.tv_app_detail_native_lib_path, 26);
        viewIndexes.put(R.id.tv_app_detail_shared_lib_path, 27);
        viewIndexes.put(R.id.tv_app_detail_source_path, 28);
        viewIndexes.put(R.id.tv_permission_static, 29);
        viewIndexes.put(R.id.tv_app_detail_permission, 30);
        viewIndexes.put(R.id.tv_activity_static, 31);
        viewIndexes.put(R.id.tv_app_detail_activity, 32);
        viewIndexes.put(R.id.tv_receiver_static, 33);
        viewIndexes.put(R.id.tv_app_detail_broadcast, 34);
        viewIndexes.put(R.id.tv_service_static, 35);
        viewIndexes.put(R.id.tv_app_detail_service, 36);
        viewIndexes.put(R.id.tv_provider_static, 37);
        viewIndexes.put(R.id.tv_app_detail_provider, 38);
        viewIndexes.put(R.id.tv_app_detail_feature, 39);
        viewIndexes.put(R.id.tv_app_detail_instrumentation, 40);
        viewIndexes.put(R.id.tv_app_detail_signature, 41);
        viewIndexes.put(R.id.fab_action, 42);
    }

    public final AppBarLayout appBar;
    public final CollapsingToolbarLayout collapsingToolbar;
    public final FloatingActionButton actionButton;
    public final AdView adView;
    public final ImageButton backButton;
    public final ImageView appIcon;
    public final LinearLayout contentLayout;
    public final LinearLayout quickActionLayout;
    public final FrameLayout shimmerLayout;
    private final FrameLayout rootLayout;
    private final FrameLayout loadingContainer;
    private final LoadingLayoutBinding loadingLayout;
    public final ProgressBar checksumProgress;
    public final NestedScrollView scrollView;
    public final TextView activityLabel;
    public final TextView activityText;
    public final TextView backupAgentName;
    public final TextView broadcastText;
    public final TextView dataPath;
    public final TextView featureText;
    public final TextView installedTime;
    public final TextView instrumentationText;
    public final TextView mainClassName;
    public final TextView minSdk;
    public final TextView appName;
    public final TextView nativeLibPath;
    public final TextView packageName;
    public final TextView permissionText;
    public final TextView providerText;
    public final TextView serviceText;
    public final TextView sharedLibPath;
    public final TextView signatureText;
    public final TextView sourcePath;
    public final TextView targetSdk;
    public final TextView updatedTime;
    public final MyTextView versionText;
    public final TextView checksumText;
    public final TextView checksumResult;
    public final TextView permissionLabel;
    public final TextView preAdText;
    public final TextView providerLabel;
    public final TextView receiverLabel;
    public final TextView serviceLabel;

    /**
     * Holds the pending-rebind bits: -1 sets every bit before the first invalidation, 1 marks a
     * pending rebind, and 0 means bound. Every read and write happens while synchronized on this
     * binding.
     */
    private long dirtyFlags = -1;

    /**
     * Resolves every slot once. The 0 passed to super is the count of observed local fields, which
     * matches onFieldChange watching none.
     */
    public AppDetailBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        final Object[] bindings = mapBindings(bindingComponent, root, 43, includedLayouts, viewIndexes);
        this.appBar = (AppBarLayout) bindings[3];
        this.collapsingToolbar = (CollapsingToolbarLayout) bindings[4];
        this.actionButton = (FloatingActionButton) bindings[42];
        this.adView = (AdView) bindings[13];
        this.backButton = (ImageButton) bindings[8];
        this.appIcon = (ImageView) bindings[5];
        this.contentLayout = (LinearLayout) bindings[11];
        this.quickActionLayout = (LinearLayout) bindings[7];
        this.shimmerLayout = (FrameLayout) bindings[12];
        this.rootLayout = (FrameLayout) bindings[0];
        // The root and the loading frame are not in viewIndexes, so they were found by their
        // binding tags, which are cleared once they are mapped.
        this.rootLayout.setTag(null);
        this.loadingContainer = (FrameLayout) bindings[1];
        this.loadingContainer.setTag(null);
        this.loadingLayout = (LoadingLayoutBinding) bindings[2];
        // Registers the included binding as contained in this one, so its rebind requests are
        // routed through this binding.
        setContainedBinding(this.loadingLayout);
        this.checksumProgress = (ProgressBar) bindings[17];
        this.scrollView = (NestedScrollView) bindings[10];
        this.activityLabel = (TextView) bindings[31];
        this.activityText = (TextView) bindings[32];
        this.backupAgentName = (TextView) bindings[22];
        this.broadcastText = (TextView) bindings[34];
        this.dataPath = (TextView) bindings[25];
        this.featureText = (TextView) bindings[39];
        this.installedTime = (TextView) bindings[18];
        this.instrumentationText = (TextView) bindings[40];
        this.mainClassName = (TextView) bindings[23];
        this.minSdk = (TextView) bindings[21];
        this.appName = (TextView) bindings[9];
        this.nativeLibPath = (TextView) bindings[26];
        this.packageName = (TextView) bindings[20];
        this.permissionText = (TextView) bindings[30];
        this.providerText = (TextView) bindings[38];
        this.serviceText = (TextView) bindings[36];
        this.sharedLibPath = (TextView) bindings[27];
        this.signatureText = (TextView) bindings[41];
        this.sourcePath = (TextView) bindings[28];
        this.targetSdk = (TextView) bindings[24];
        this.updatedTime = (TextView) bindings[19];
        this.versionText = (MyTextView) bindings[6];
        this.checksumText = (TextView) bindings[15];
        this.checksumResult = (TextView) bindings[16];
        this.permissionLabel = (TextView) bindings[29];
        this.preAdText = (TextView) bindings[14];
        this.providerLabel = (TextView) bindings[37];
        this.receiverLabel = (TextView) bindings[33];
        this.serviceLabel = (TextView) bindings[35];
        // Tags the root with this binding so it can later be looked up from the view;
        // invalidateAll then schedules the first binding pass.
        setRootTag(root);
        invalidateAll();
    }

    /**
     * Has no expressions of its own to evaluate, so after clearing its flags it only executes any
     * pending bindings of the included loading layout.
     */
    @Override
    protected void executeBindings() {
        synchronized (this) {
            // The flags are cleared under the lock that invalidateAll sets them under.
            this.dirtyFlags = 0;
        }
        executeBindingsOn(this.loadingLayout);
    }

    /**
     * Reports pending work when this binding's flags are set or the included layout still has
     * bindings to execute. The lock is released before the child is asked.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.dirtyFlags != 0) {
                return true;
            }
        }
        if (this.loadingLayout.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    /**
     * Marks this binding and the included loading binding dirty, then requests a rebind. The flag
     * is set before requestRebind so the scheduled pass sees pending work.
     */
    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.dirtyFlags = 1;
        }
        this.loadingLayout.markDirty();
        requestRebind();
    }

    // No variables are declared, so none is accepted.
    @Override
    public boolean setVariable(int variableId, Object value) {
        return false;
    }

    // No observable fields are bound.
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
