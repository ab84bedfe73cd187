/*
 * Represents an APK file found in a folder as a sortable, filterable list item that can also be
 * parcelled. compareTo and compareItems read the current sort code from AppSettings and delegate
 * to compareBy. filter takes groups of ScanItem conditions and tests them against the archive at
 * folder plus label, which it reads through PackageManager. The label therefore acts as the file
 * name in getPath. The Parcel constructor and writeToParcel must keep the same field order after
 * the BaseItem part.
 */
package com.core.app.impl.apkinfo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseArray;

import com.core.app.impl.util.ApkInfo;
import com.core.app.impl.util.UiUtils;
import com.core.app.impl.list.folder.BaseItem;
import com.core.app.impl.list.folder.ListItem;
import com.core.app.impl.settings.AppSettings;

import java.io.File;
import java.io.Serializable;
import java.text.Collator;
import java.util.List;

/**
 * An APK file entry with its size, time and folder.
 */
@SuppressWarnings("unused")
public class AppEntry extends BaseItem implements ItemFilter, StoreItem, Serializable {
    private String packageId;
    private String folder;
    private String versionName;
    /**
     * getSizeText divides this by 1024 before formatting. Sort codes 1005 and 1006 compare the raw
     * value.
     */
    private long size;
    /**
     * getDateText divides this by 1000 before formatting. Sort codes 1010 and 1020 compare the raw
     * value.
     */
    private long time;
    private int buildType;
    private int installState;
    private int installTime;

    public AppEntry() {
        super();
        buildType = 0;
    }

    /**
     * Reads, after the BaseItem part: size, time, folder, installState, buildType, packageId,
     * installTime, versionName. This is exactly the order writeToParcel writes them; changing one
     * side alone shifts every later value.
     */
    protected AppEntry(Parcel in) {
        super(in);
        size = in.readLong();
        time = in.readLong();
        folder = in.readString();
        installState = in.readInt();
        buildType = in.readInt();
        packageId = in.readString();
        installTime = in.readInt();
        versionName = in.readString();
    }

    public static final Parcelable.Creator<AppEntry> CREATOR = new Parcelable.Creator<AppEntry>() {
        @Override
        public AppEntry createFromParcel(Parcel in) {
            return new AppEntry(in);
        }

        @Override
        public AppEntry[] newArray(int size) {
            return new AppEntry[size];
        }
    };

    /**
     * A positive inherited priority wins. Zero or a negative value falls back to 500, which is
     * lower than ScanItem's 1200 and HeaderItem's 1210.
     */
    @Override
    public int getPriority() {
        if (priority > 0) return priority;
        return 500;
    }

    @Override
    public int compareTo(ListItem another) {
        return this.compareItems(another);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only another AppEntry is ordered; any other ListItem compares as equal. The sort code is
     * read from AppSettings on every call, so a changed setting affects the next sort.
     */
    @Override
    public int compareItems(ListItem other) {
        if (other instanceof AppEntry)
            return compareBy((AppEntry) other, AppSettings.getInstance().getApkSort());
        else return 0;
    }

    /**
     * Returns 0 for a null entry. The Collator at PRIMARY strength ignores case and accent
     * differences, so "app" and "APP" compare equal. A sort code not listed below makes every pair
     * compare as equal.
     */
    public int compareBy(AppEntry entry, int sortBy) {
        if (entry == null) return 0;
        if (entry.getLabel() == null) return 0;
        Collator coll = Collator.getInstance();
        coll.setStrength(Collator.PRIMARY);
        // An entry without a folder sorts as an empty folder name; Collator takes no null.
        String folder = getFolder() == null ? "" : getFolder();
        String otherFolder = entry.getFolder() == null ? "" : entry.getFolder();
        switch (sortBy) {
            // Codes 0 and 1 order by label, ascending and descending; 1000 and 1001 do the same by
            // folder.
            case 0:
                return coll.compare(getLabel(), entry.getLabel());
            case 1:
                return -coll.compare(getLabel(), entry.getLabel());
            case 1000:
                return coll.compare(folder, otherFolder);
            case 1001:
                return -coll.compare(folder, otherFolder);
            // 1010 puts the larger time first: with times 5 and 9, the entry with 9 sorts before
            // the one with 5. 1020 is the reverse.
            case 1010:
                if (getTime() < entry.getTime()) {
                    return 1;
                } else if (getTime() > entry.getTime()) {
                    return -1;
                }
                return 0;
            case 1020:
                if (getTime() < entry.getTime()) {
                    return -1;
                } else if (getTime() > entry.getTime()) {
                    return 1;
                }
                return 0;
            // 1005 puts the smaller size first and 1006 the larger.
            case 1005:
                if (getSize() < entry.getSize()) {
                    return -1;
                } else if (getSize() > entry.getSize()) {
                    return 1;
                }
                return 0;
            case 1006:
                if (getSize() < entry.getSize()) {
                    return 1;
                } else if (getSize() > entry.getSize()) {
                    return -1;
                }
                return 0;
        }

        return 0;
    }

    @Override
    public String getLabel() {
        // A null label becomes "" so the collator and other callers always receive a string.
        return label == null ? "" : label;
    }

    /**
     * The stored time is divided by 1000 before formatting, e.g. 90000 becomes 90.
     */
    public String getDateText(Context context) {
        return UiUtils.formatRelativeTime(context, time / 1000L);
    }

    public String getSizeText() {
        return UiUtils.formatFileSize(size / 1024L);
    }

    /**
     * Any exception or error thrown while checking the archive is swallowed, and the item then
     * fails the filter.
     */
    @Override
    public boolean filter(Context context, SparseArray<List<ScanItem>> items) {
        try {
            return matchesComponents(
                    context.getPackageManager(), items);
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Validates the target package that it matches an condition given.
     *
     * @param pm   The package manager.
     * @param filters The groups of conditions to validate.
     * @return Returns {@code true} if it's passed, otherwise failed.
     */
    private boolean matchesComponents(PackageManager pm, SparseArray<List<ScanItem>> filters) {
        // With no groups there is nothing to check, so the item passes.
        if (filters == null || filters.size() < 1) return true;

        final int groupCount = filters.size();
        // Full path to the item.
        String path = getPath();
        // Without both a folder and a label there is no archive to read, so the item fails.
        if (path == null) return false;

        // The item passes as soon as any one group yields true. Inside a group, each valid
        // condition's result is folded into result through UiUtils.nullToDefaultAnd, starting from
        // null. Null or empty groups are skipped.
        for (int j = 0; j < groupCount; j++) {
            List<ScanItem> list = filters.get(filters.keyAt(j));
            if (UiUtils.isNotEmpty(list)) {
                Boolean result = null;
                for (ScanItem scanItem : list) {
                    final String name = scanItem.getNormalizedName();
                    String components = "";
                    boolean valid = true;
                    // The condition's type decides which component list is read: 0 activities, 5
                    // requested permissions, 15 receivers, 20 services, 10 providers. The archive
                    // is parsed again for each condition with only the flag it needs. An unknown
                    // type, or an archive the package manager returns no info for, marks the
                    // condition invalid so it adds nothing.
                    switch (scanItem.getType()) {
                        case 0: {
                            PackageInfo info = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
                            if (info != null) components = ApkInfo.joinActivityNames(info.activities);
                            else valid = false;
                            break;
                        }
                        case 5: {
                            PackageInfo info = pm.getPackageArchiveInfo(path, PackageManager.GET_PERMISSIONS);
                            if (info != null) components = ApkInfo.joinStrings(info.requestedPermissions);
                            else valid = false;
                            break;
                        }
                        case 15: {
                            PackageInfo info = pm.getPackageArchiveInfo(path, PackageManager.GET_RECEIVERS);
                            if (info != null) components = ApkInfo.joinActivityNames(info.receivers);
                            else valid = false;
                            break;
                        }
                        case 20: {
                            PackageInfo info = pm.getPackageArchiveInfo(path, PackageManager.GET_SERVICES);
                            if (info != null) components = ApkInfo.joinServiceNames(info.services);
                            else valid = false;
                            break;
                        }
                        case 10: {
                            PackageInfo info = pm.getPackageArchiveInfo(path, PackageManager.GET_PROVIDERS);
                            if (info != null) components = ApkInfo.joinProviderNames(info.providers);
                            else valid = false;
                            break;
                        }
                        default:
                            valid = false;
                            break;
                    }
                    if (valid) {
                        // The joined component text is lowercased and searched for the already
                        // lowercased name, so the match is a case-insensitive substring test. For
                        // example, name "camera" is found in text containing
                        // "android.permission.CAMERA".
                        result = UiUtils.nullToDefaultAnd(result, components.toLowerCase().contains(name));
                    }
                }
                // If every condition in a group was invalid, result stays null and that group
                // cannot pass.
                if (result != null && result) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setBuildType(int buildType) {
        this.buildType = buildType;
    }

    public long getSize() {
        return size;
    }

    public long getTime() {
        return time;
    }

    public String getFolder() {
        return folder;
    }

    public String getPath() {
        // Returns null if folder or label is empty. Otherwise it joins them with the platform
        // separator: folder "/sdcard/apks" and label "a.apk" give "/sdcard/apks/a.apk".
        return TextUtils.isEmpty(folder) || TextUtils.isEmpty(label) ? null : folder + File.separatorChar + label;
    }

    public int getInstallState() {
        return installState;
    }

    public int getBuildType() {
        return buildType;
    }

    public String getPackageId() {
        return packageId;
    }

    public String getVersionName() {
        return versionName;
    }

    @Override
    public String getStoreUrl() {
        // Builds a store page address from the package id; without a package id it returns null.
        return getPackageId() != null ? "https://play.google.com/store/apps/details?id=" + getPackageId() : null;
    }

    @Override
    public String getStoreLabel() {
        // Returns the raw label, which can be null, unlike getLabel.
        return this.label;
    }

    /**
     * Writes the BaseItem part first, then this class's fields in the order the Parcel constructor
     * reads them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(size);
        dest.writeLong(time);
        dest.writeString(folder);
        dest.writeInt(installState);
        dest.writeInt(buildType);
        dest.writeString(packageId);
        dest.writeInt(installTime);
        dest.writeString(versionName);
    }
}
