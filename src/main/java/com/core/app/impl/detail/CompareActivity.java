/*
 * Reads the snapshot ApkDataHolder holds and closes at once if there is none. It then looks up the
 * installed package of the same name, including its component lists and signatures. The header
 * shows both versions and sizes and marks the APK as newer, older or the same. addSection then
 * builds one heading and name list per component kind from the diff of sorted copies of the
 * installed and APK arrays. A missing install becomes an empty PackageInfo, so every section still
 * runs.
 */
package com.core.app.impl.detail;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.getapk.R;

import com.core.app.impl.apkinfo.ChangeSummary;
import com.core.app.impl.apkinfo.PackageSnapshot;
import com.core.app.impl.support.ApkDataHolder;
import com.core.app.impl.util.ApkInfo;
import com.core.app.impl.util.UiUtils;

import java.io.File;

/**
 * Compares the APK file the detail screen left in ApkDataHolder with the installed package of the
 * same name: versions, sizes, and per component list the names added (green) and removed (red).
 */
public class CompareActivity extends BaseActivity {

    private LinearLayout content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_compare);

        findViewById(R.id.ib_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The detail screen sets this before starting the compare screen. A new process starts
        // with the holder empty, so the screen closes instead of showing blanks.
        PackageSnapshot apk = ApkDataHolder.getInstance().getApkDataItem();
        if (apk == null) {
            finish();
            return;
        }

        TextView tvName = findViewById(R.id.tv_compare_name);
        tvName.setText(apk.getLabel() + "\n" + apk.getPackageName());

        TextView tvApk = findViewById(R.id.tv_apk_version);
        tvApk.setText(versionText(apk.getVersionName(), apk.getVersionCode(), apk.getSize()));

        PackageInfo installed;
        try {
            // Each flag requests one array that a section below compares. Without a flag, that
            // PackageInfo field stays null.
            installed = getPackageManager().getPackageInfo(apk.getPackageName(),
                    PackageManager.GET_PERMISSIONS | PackageManager.GET_ACTIVITIES
                            | PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES
                            | PackageManager.GET_PROVIDERS | PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            installed = null;
        }

        TextView tvInstalled = findViewById(R.id.tv_installed_version);
        if (installed == null) {
            tvInstalled.setText(R.string.not_installed);
            // With nothing installed, every name of the APK is listed as added.
            installed = new PackageInfo();
        } else {
            // The installed size is the byte length of the file at sourceDir, which is then passed
            // through the same versionText formatting as the APK.
            tvInstalled.setText(getString(R.string.installed) + ": " + versionText(installed.versionName,
                    installed.versionCode, new File(installed.applicationInfo.sourceDir).length()));

            // The APK's state against the installed version, in the colours of the APK list rows.
            int state = R.string.installed;
            int color = R.color.installed;
            // Example: APK version code 12 against installed 10 gives the new-version text and
            // colour, 8 gives the old-version ones, and 10 keeps the installed ones.
            if (apk.getVersionCode() > installed.versionCode) {
                state = R.string.new_version;
                color = R.color.new_version;
            } else if (apk.getVersionCode() < installed.versionCode) {
                state = R.string.old_version;
                color = R.color.old_version;
            }
            // Appended after the version text set earlier, so the state follows the version and
            // size on the same line.
            tvApk.append(" ● " + getString(state));
            tvApk.setTextColor(ContextCompat.getColor(this, color));
        }

        content = findViewById(R.id.lo_compare_content);
        // When nothing is installed, the blank PackageInfo leaves every installed-side array here
        // null.
        addSection(R.string.permission_q_, installed.requestedPermissions, apk.getPermissions());
        addSection(R.string.activity_q_, ApkInfo.getActivityNames(installed.activities),
                ApkInfo.getActivityNames(apk.getActivities()));
        addSection(R.string.receiver_q_, ApkInfo.getActivityNames(installed.receivers),
                ApkInfo.getActivityNames(apk.getReceivers()));
        addSection(R.string.service_q_, ApkInfo.getServiceNames(installed.services),
                ApkInfo.getServiceNames(apk.getServices()));
        addSection(R.string.provider_q_, ApkInfo.getProviderNames(installed.providers),
                ApkInfo.getProviderNames(apk.getProviders()));
        addSection(R.string.app_detail_signature, ApkInfo.getSignatureStrings(installed.signatures),
                ApkInfo.getSignatureStrings(apk.getSignatures()));
    }

    /**
     * The size is in bytes and shown in KiB steps, as on the detail screen.
     */
    private String versionText(String versionName, int versionCode, long size) {
        // Example: 2,500,000 bytes becomes 2441 before formatting, because integer division drops
        // the remainder.
        return getString(R.string.version_size_, versionName, versionCode, UiUtils.formatFileSize(size / 1024));
    }

    /**
     * Adds a heading with the APK's count and the "[+n][-n]" changes, then the names. The title
     * string takes the count as its argument; one without a placeholder ignores it.
     */
    private void addSection(int titleRes, String[] installedNames, String[] apkNames) {
        ChangeSummary change = ApkInfo.buildDiffInfo(sorted(installedNames), sorted(apkNames));

        CharSequence changes = change.buildHtmlSummary();
        TextView title = new TextView(this);
        // The count is the number of APK names, or 0 for a null array. A null change summary
        // leaves the title followed only by a space.
        title.setText(TextUtils.concat(getString(titleRes, apkNames == null ? 0 : apkNames.length),
                " ", changes == null ? "" : changes));
        title.setTypeface(Typeface.DEFAULT_BOLD);
        // The 16 dp top padding separates each heading from the previous section's names. The
        // names view gets none.
        title.setPadding(0, (int) UiUtils.dpToPx(this, 16), 0, 0);
        content.addView(title);

        TextView names = new TextView(this);
        names.setText(change.getSummary());
        content.addView(names);
    }

    /**
     * Sorts a copy: the snapshot's arrays are shared with the detail screen.
     */
    private static String[] sorted(String[] names) {
        // clone is shallow, but strings are immutable, so sorting the copy changes only the copy's
        // order.
        return names == null ? null : ApkInfo.sortStrings(names.clone());
    }
}
