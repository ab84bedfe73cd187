/*
 * Models one installed app as a list item: package name, title, install and update times, size,
 * APK path, version data and a state code that marks it as a system or ignored app. Entries move
 * between components as Parcelables. They order themselves by the sort code held in AppSettings.
 * They are filtered by asking PackageManager for the components and permissions named by groups of
 * ScanItems. Equality and hashing rest on the package name alone, and the package name also builds
 * the store page address.
 */
package com.core.app.impl.apkinfo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.core.app.impl.list.folder.BaseItem;
import com.core.app.impl.list.folder.ListItem;
import com.core.app.impl.settings.AppSettings;
import com.core.app.impl.util.ApkInfo;
import com.core.app.impl.util.UiUtils;

import java.text.Collator;
import java.util.List;

public class AppEntry2 extends BaseItem implements ItemFilter, StoreItem {
    /**
     * State code for an entry the user has excluded. While it is set, setSelected has no effect,
     * and isSystemApp reports false even if markSystemApp was called before.
     */
    public static final int STATE_IGNORED = 10;

    public static final Parcelable.Creator<AppEntry2> CREATOR = new AppEntry2Creator();

    private String packageName;
    private String title;
    private int state = 0;
    private long installTime;
    private long updateTime;
    private long size;
    private String apkPath;
    private int flags = 0;
    private int versionCode;
    private String versionName;

    /**
     * Rebuilds an entry from a Parcel. BaseItem reads its part first, then the fields are read in
     * exactly the order writeToParcel writes them, so changing one side without the other shifts
     * every later value.
     */
    protected AppEntry2(Parcel in) {
        super(in);
        packageName = in.readString();
        title = in.readString();
        state = in.readInt();
        installTime = in.readLong();
        updateTime = in.readLong();
        size = in.readLong();
        apkPath = in.readString();
        flags = in.readInt();
        versionCode = in.readInt();
        versionName = in.readString();
    }

    public AppEntry2() {
        super();
    }

    /**
     * Any failure while querying the package, including an unknown package name, is printed and
     * becomes no match instead of propagating.
     */
    @Override
    public boolean filter(Context inContext,
                          SparseArray<List<ScanItem>> filters) {
        try {
            return matchesFilters(inContext.getPackageManager(), filters);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    // A group of filters matches when all of its items are found in the package;
    // the entry matches when any group matches.
    private boolean matchesFilters(PackageManager pm,
                                   SparseArray<List<ScanItem>> filters) throws
            PackageManager.NameNotFoundException {
        // A null or empty filter set places no restriction, so the entry matches.
        if (filters == null) {
            return true;
        }
        if (filters.size() < 1) {
            return true;
        }
        final int sz = filters.size();
        for (int i = 0; i < sz; i++) {
            final int key = filters.keyAt(i);
            List<ScanItem> group = filters.get(key);
            // Empty or null groups are skipped and cannot make the entry match.
            if (UiUtils.isNotEmpty(group)) {
                // Stays null until an item of a known type is checked, so a group whose items all
                // have unknown types never matches. Example: a group with one item of type 5 and
                // one of type 0 matches only when the requested permissions and the activity names
                // both contain their required values.
                Boolean matches = null;
                PackageInfo pi = null;
                String values = null;
                String requiredValue = null;
                for (ScanItem scanItem : group) {
                    switch (scanItem.getType()) {
                        case 0:
                            // Each known type asks PackageManager for just one list: 0 for
                            // activities, 15 for receivers, 10 for providers, 5 for requested
                            // permissions and 20 for services. Each item makes its own query.
                            pi = pm.getPackageInfo(getPackageName(),
                                                   PackageManager.GET_ACTIVITIES);
                            if (pi != null) {
                                values = ApkInfo.joinActivityNames(pi.activities);
                                requiredValue = scanItem.getNormalizedName();
                            } else {
                                continue;
                            }
                            break;
                        case 15:
                            pi = pm.getPackageInfo(getPackageName(),
                                                   PackageManager.GET_RECEIVERS);
                            if (pi != null) {
                                values = ApkInfo.joinActivityNames(pi.receivers);
                                requiredValue = scanItem.getNormalizedName();
                            } else {
                                continue;
                            }
                            break;
                        case 10:
                            pi = pm.getPackageInfo(getPackageName(),
                                                   PackageManager.GET_PROVIDERS);
                            if (pi != null) {
                                values = ApkInfo.joinProviderNames(pi.providers);
                                requiredValue = scanItem.getNormalizedName();
                            } else {
                                continue;
                            }
                            break;
                        case 5:
                            pi = pm.getPackageInfo(getPackageName(),
                                                   PackageManager.GET_PERMISSIONS);
                            if (pi != null) {
                                values = ApkInfo.joinStrings(pi.requestedPermissions);
                                requiredValue = scanItem.getNormalizedName();
                            } else {
                                continue;
                            }
                            break;
                        case 20:
                            pi = pm.getPackageInfo(getPackageName(),
                                                   PackageManager.GET_SERVICES);
                            if (pi != null) {
                                values = ApkInfo.joinServiceNames(pi.services);
                                requiredValue = scanItem.getNormalizedName();
                            } else {
                                continue;
                            }
                            break;
                        // Unknown types leave matches and values unchanged and go on to the next
                        // item.
                        default:
                            continue;
                    }
                    // The joined names are lowercased before the substring test, while
                    // requiredValue is used exactly as getNormalizedName returns it.
                    matches = UiUtils
                            .nullToDefaultAnd(matches,
                                              values.toLowerCase()
                                                      .contains(requiredValue));
                }

                // One fully matching group is enough, and later groups are not examined.
                if (matches != null && matches) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The item must be an AppEntry2, since the cast throws otherwise. The sort code is read from
     * AppSettings on every comparison, so a changed setting applies to the next sort.
     */
    @Override
    public int compareItems(ListItem item) {
        return compareWithSortOrder((AppEntry2) item,
                                    AppSettings.getInstance().getSort());
    }

    @Override
    public int compareTo(ListItem o) {
        return compareItems(o);
    }

    /**
     * Codes 0 and 1 compare labels ascending and descending, and 10 and 11 do the same for package
     * names. Text is compared by a primary-strength Collator for the default locale, created on
     * each call, so "Maps" and "maps" give 0. For times and size, 1010, 1011 and 1006 put the
     * larger value first, while 1020, 1021 and 1005 put the smaller first. With code 1010, an
     * entry installed at 2000 against one at 1000 returns -1 and sorts ahead. A null entry, a null
     * label or any other code gives 0.
     */
    public int compareWithSortOrder(AppEntry2 entry, int sortOrder) {
        if (entry == null) {
            return 0;
        }
        if (entry.getLabel() == null) {
            return 0;
        }
        Collator instance = Collator.getInstance();
        instance.setStrength(Collator.PRIMARY);
        switch (sortOrder) {
            // App label orders
            case 0:
                return instance.compare(getLabel(), entry.getLabel());
            case 1:
                return -instance.compare(getLabel(), entry.getLabel());

            // Package name orders
            case 10:
                return instance.compare(getPackageName(), entry.getPackageName());
            case 11:
                return -instance.compare(getPackageName(), entry.getPackageName());

            // Install time orders
            case 1010:
                if (getInstallTime() < entry.getInstallTime()) {
                    return 1;
                }
                if (getInstallTime() > entry.getInstallTime()) {
                    return -1;
                }
                return 0;
            case 1020:
                if (getInstallTime() < entry.getInstallTime()) {
                    return -1;
                }
                if (getInstallTime() > entry.getInstallTime()) {
                    return 1;
                }
                return 0;

            // Update time orders
            case 1011:
                if (getUpdateTime() < entry.getUpdateTime()) {
                    return 1;
                }
                if (getUpdateTime() > entry.getUpdateTime()) {
                    return -1;
                }
                return 0;
            case 1021:
                if (getUpdateTime() < entry.getUpdateTime()) {
                    return -1;
                }
                if (getUpdateTime() > entry.getUpdateTime()) {
                    return 1;
                }
                return 0;

            // Size orders
            case 1006:
                if (getSize() < entry.getSize()) {
                    return 1;
                }
                if (getSize() > entry.getSize()) {
                    return -1;
                }
                return 0;
            case 1005:
                if (getSize() < entry.getSize()) {
                    return -1;
                }
                if (getSize() > entry.getSize()) {
                    return 1;
                }
                return 0;
        }
        return 0;
    }

    /**
     * Never returns null: a missing title becomes an empty string, which the label sorts then
     * compare.
     */
    @Override
    public String getLabel() {
        if (getTitle() == null) {
            return "";
        } else {
            return getTitle();
        }
    }

    @Override
    public String getDescription() {
        return getPackageName();
    }

    /**
     * Unlike getLabel, this returns the raw title, which may be null.
     */
    @Override
    public String getStoreLabel() {
        return title;
    }

    public long getInstallTime() {
        return installTime;
    }

    /**
     * The stored time is divided by 1000 before formatting, e.g. 90,000 becomes 90.
     */
    public String formatInstallTime(Context context) {
        return UiUtils.formatRelativeTime(context,
                                          (installTime / 1000));
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public String formatUpdateTime(Context context) {
        return UiUtils.formatRelativeTime(context,
                                          (updateTime / 1000));
    }

    public long getSize() {
        return size;
    }

    public String formatSize() {
        return UiUtils.formatFileSize(size);
    }

    public String getApkPath() {
        return apkPath;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getTitle() {
        return title;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * state is 0 for a user app, 1 for a system app and STATE_IGNORED when ignored. It is separate
     * from the selection flag kept by BaseItem.
     */
    public boolean isSystemApp() {
        return state == 1;
    }

    public boolean isIgnored() {
        return state == STATE_IGNORED;
    }

    public void markSystemApp() {
        state = 1;
    }

    /**
     * Ignored entries keep whatever selection they had, and calls are dropped until clearState
     * resets the state to 0.
     */
    @Override
    public void setSelected(boolean selected) {
        if (!isIgnored()) {
            super.setSelected(selected);
        }
    }

    public void clearState() {
        state = 0;
    }

    public void ignore() {
        state = STATE_IGNORED;
    }

    public void setInstallTime(long installTime) {
        this.installTime = installTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setApkPath(String apkPath) {
        this.apkPath = apkPath;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Two entries are equal when their package names are equal, whatever their titles, times or
     * state, so list lookups find an entry by package.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AppEntry2)) {
            return false;
        }
        return ((AppEntry2) o).getPackageName()
                .equals(getPackageName());
    }

    /**
     * Equal entries share a package name, so they share this hash too.
     */
    @Override
    public int hashCode() {
        return getPackageName() == null ? 0 : getPackageName().hashCode();
    }

    private static class AppEntry2Creator implements Parcelable.Creator<AppEntry2> {
        @Override
        public AppEntry2 createFromParcel(Parcel in) {
            return new AppEntry2(in);
        }

        @Override
        public AppEntry2[] newArray(int size) {
            return new AppEntry2[size];
        }
    }

    /**
     * Writes BaseItem's part, then the fields in the order the Parcel constructor reads them back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(packageName);
        dest.writeString(title);
        dest.writeInt(state);
        dest.writeLong(installTime);
        dest.writeLong(updateTime);
        dest.writeLong(size);
        dest.writeString(apkPath);
        dest.writeInt(this.flags);
        dest.writeInt(versionCode);
        dest.writeString(versionName);
    }

    /**
     * Without a package name there is no store page, so callers get null.
     */
    @Override
    public String getStoreUrl() {
        if (packageName != null) {
            return "https://play.google.com/store/apps/details?id=" + packageName;
        }
        return null;
    }
}
