/*
 * Holds an app's details in public fields and renders them as one block of text for display or
 * copying. Callers fill the fields, then call describe, which walks them in a fixed order and
 * writes each section as a localized heading line followed by a value line. Optional strings fall
 * back to a placeholder through orDefault. PackageSnapshot.copyFrom reads part of the same fields
 * to build a parcelable copy.
 */
package com.core.app.impl.apkinfo;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.InstrumentationInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.graphics.drawable.Drawable;

import app.util.getapk.R;
import com.core.app.impl.util.ApkInfo;
import com.core.app.impl.util.UiUtils;

/**
 * Define an details items.
 */
@SuppressWarnings("unused")
public class AppDetailText {
    public String dataPath;
    public String sourcePath;
    public String packageName;
    public String versionName;
    public String label;
    public String[] permissions;
    public String[] sharedLibs;
    public String mainClass;
    public String nativeLibPath;
    /**
     * Written unlabeled as the last line of describe and copied into PackageSnapshot's
     * description; starts empty, so an untouched instance ends describe with a blank line.
     */
    public String extraInfo = "";

    public Drawable icon;
    public Signature[] signatures;
    public ActivityInfo[] activities;
    public ActivityInfo[] receivers;
    public ServiceInfo[] services;
    public ProviderInfo[] providers;
    public InstrumentationInfo[] instrumentations;
    public FeatureInfo[] features;
    public int versionCode;
    public int headerColor;
    public int reservedTwo;
    /**
     * Controls whether describe prints the install and update times; only the value 0 prints them.
     */
    public int mode;
    public int minSdk;
    public int targetSdk;
    public int buildType;
    /**
     * Passed to PackageSnapshot as is; describe divides it by 1024 before formatting.
     */
    public long size;
    public long installTime;
    public long updateTime;
    public String backupAgentName;

    /**
     * StringBuilder would append the text "null" for a null string, so missing values become "--"
     * instead.
     */
    private String orDefault(String s) {
        return s == null ? "--" : s;
    }

    /**
     * Assumes every field it formats through ApkInfo or UiUtils has been set by the caller. The
     * sha1 argument is optional: when it is null, both the checksum heading and its value are left
     * out and the minimum SDK section follows the version line directly.
     */
    public String describe(Context context, String sha1) {
        StringBuilder sb = new StringBuilder();
        sb.append(context.getString(R.string.app_detail_app_name)).append("\n");
        sb.append(label).append("\n");
        sb.append(context.getString(R.string.app_detail_package_name)).append("\n");
        sb.append(packageName).append("\n");
        // Size is divided by 1024 before formatting, e.g. 2048 becomes 2. The text after the
        // bullet is derived from buildType.
        sb.append(String.format("%1$s ● %2$s",
                context.getString(R.string.version_size_, versionName, versionCode, UiUtils.formatFileSize(size / 1024L)),
                ApkInfo.getBuildTypeName(buildType)));
        sb.append("\n");
        if (sha1 != null) {
            sb.append(context.getString(R.string.checksum)).append("\n");
            sb.append(sha1).append("\n");
        }
        sb.append(context.getString(R.string.app_detail_min_sdk)).append("\n");
        sb.append(ApkInfo.getApiLevelName(minSdk)).append("\n");
        sb.append(context.getString(R.string.app_detail_target_sdk)).append("\n");
        sb.append(ApkInfo.getApiLevelName(targetSdk)).append("\n");
        // For any mode other than 0, both time sections are skipped. When shown, each time uses a
        // month-day-year pattern with a 24-hour clock.
        if (mode == 0) {
            sb.append(context.getString(R.string.app_detail_installed_time))
                    .append("\n");
            sb.append(UiUtils.formatDate(installTime, "MM-dd-yyyy HH:mm:ss"))
                    .append("\n");
            sb.append(context.getString(R.string.app_detail_updated_time))
                    .append("\n");
            sb.append(UiUtils.formatDate(updateTime, "MM-dd-yyyy HH:mm:ss"))
                    .append("\n");
        }
        sb.append(context.getString(R.string.app_detail_main_class_name))
                .append("\n");
        // Main class, data path, native library path and backup agent each go through orDefault,
        // so a null value shows as "--".
        sb.append(orDefault(mainClass)).append("\n");
        sb.append(context.getString(R.string.app_detail_data_path))
                .append("\n");
        sb.append(orDefault(dataPath)).append("\n");
        sb.append(context.getString(R.string.app_detail_native_lib_path))
                .append("\n");
        sb.append(orDefault(nativeLibPath)).append("\n");
        sb.append(context.getString(R.string.app_detail_shared_lib_path))
                .append("\n");
        // Shared libraries and permissions are string arrays joined by ApkInfo.joinStrings. The
        // component arrays further down each use their own type-specific join helper.
        sb.append(ApkInfo.joinStrings(sharedLibs)).append("\n");
        sb.append(context.getString(R.string.app_detail_source_path))
                .append("\n");
        // The source path is appended directly, with no placeholder substitution.
        sb.append(sourcePath).append("\n");
        sb.append(context.getString(R.string.app_detail_backupagent_name))
                .append("\n");
        sb.append(orDefault(backupAgentName)).append("\n");
        sb.append(context.getString(R.string.app_detail_permission))
                .append("\n");
        sb.append(ApkInfo.joinStrings(permissions)).append("\n");
        sb.append(context.getString(R.string.app_detail_activity))
                .append("\n");
        sb.append(ApkInfo.joinActivityNames(activities)).append("\n");
        sb.append(context.getString(R.string.app_detail_broadcast))
                .append("\n");
        sb.append(ApkInfo.joinActivityNames(receivers)).append("\n");
        sb.append(context.getString(R.string.app_detail_service))
                .append("\n");
        sb.append(ApkInfo.joinServiceNames(services)).append("\n");
        sb.append(context.getString(R.string.app_detail_provider))
                .append("\n");
        sb.append(ApkInfo.joinProviderNames(providers)).append("\n");
        sb.append(context.getString(R.string.app_detail_feature))
                .append("\n");
        sb.append(ApkInfo.joinFeatureNames(features)).append("\n");
        sb.append(context.getString(R.string.app_detail_instrumentation))
                .append("\n");
        sb.append(ApkInfo.joinInstrumentationNames(instrumentations)).append("\n");
        sb.append(context.getString(R.string.app_detail_signature))
                .append("\n");
        sb.append(ApkInfo.joinSignatures(signatures)).append("\n");
        sb.append(extraInfo).append("\n");
        return sb.toString();
    }
}
