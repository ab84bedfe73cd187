/*
 * Stateless helper for the screens. buildAppInfo reads one PackageInfo, from an archive path or an
 * installed package, and copies its fields, sorted component lists, size, SDK levels, build type
 * and header colour into an AppDetailText. The start methods check that an activity resolves
 * before starting it and report false otherwise. The file methods work on plain paths and report
 * failure as false or null, and the list methods scan items for system apps or store links.
 */
package com.core.app.impl.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import app.util.getapk.R;
import com.core.app.impl.apkinfo.AppDetailText;
import com.core.app.impl.apkinfo.AppEntry2;
import com.core.app.impl.apkinfo.StoreItem;
import com.core.app.impl.apkinfo.TaskState;
import com.core.app.impl.list.folder.ListItem;
import com.core.app.impl.util.ApkInfo;
import com.core.app.impl.util.MediaFiles;
import com.core.app.impl.util.UiUtils;

import java.io.File;
import java.util.List;

/**
 * Package and APK file actions: reading the details of an installed app or an APK file, starting
 * the system installer, uninstaller or the app itself, and deleting or renaming APK files.
 */
public class PackageHelper {

    /**
     * Id 0 reads the installed app named by the subtitle, id 10 the APK file whose path is the
     * subtitle. Null when the app or the file is gone.
     */
    public AppDetailText buildAppInfo(Context context, TaskState state) {
        PackageManager pm = context.getPackageManager();
        // Each flag selects an array copied below. Leaving one out would leave that PackageInfo
        // field null.
        int flags = PackageManager.GET_ACTIVITIES | PackageManager.GET_RECEIVERS
                | PackageManager.GET_SERVICES | PackageManager.GET_PROVIDERS
                | PackageManager.GET_PERMISSIONS | PackageManager.GET_SIGNATURES
                | PackageManager.GET_INSTRUMENTATION | PackageManager.GET_CONFIGURATIONS
                | PackageManager.GET_SHARED_LIBRARY_FILES;
        AppDetailText info = new AppDetailText();
        PackageInfo pi;
        // Any id other than 10 takes the installed-package branch, not only 0.
        if (state.getId() == 10) {
            String path = state.getSubtitle();
            // Parses the file itself. A null result means the path does not hold a readable
            // package archive.
            pi = pm.getPackageArchiveInfo(path, flags);
            if (pi == null) {
                return null;
            }
            // An archive's ApplicationInfo has no paths of its own, and the icon and label are
            // read from the file through them.
            pi.applicationInfo.sourceDir = path;
            pi.applicationInfo.publicSourceDir = path;
            // mode is assigned only on this branch; the installed branch leaves the field as it
            // is.
            info.mode = 10;
            // The file name with its ".apk", which rename and delete show and change.
            info.label = new File(path).getName();
        } else {
            try {
                // Here the subtitle is a package name. An app removed in the meantime throws, and
                // the method returns null.
                pi = pm.getPackageInfo(state.getSubtitle(), flags);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
            // loadLabel falls back to the package name when the app declares no label.
            info.label = pi.applicationInfo.loadLabel(pm).toString();
        }

        ApplicationInfo ai = pi.applicationInfo;
        info.packageName = pi.packageName;
        info.versionName = pi.versionName;
        info.versionCode = pi.versionCode;
        info.icon = ai.loadIcon(pm);
        info.sourcePath = ai.sourceDir;
        info.dataPath = ai.dataDir;
        info.nativeLibPath = ai.nativeLibraryDir;
        info.sharedLibs = ai.sharedLibraryFiles;
        info.mainClass = ai.className;
        info.backupAgentName = ai.backupAgentName;
        // Lists are sorted once here, so the detail screen can show them in order. A null array,
        // such as an app with no services, is handed to the sort helpers as it is.
        info.permissions = ApkInfo.sortStrings(pi.requestedPermissions);
        info.activities = ApkInfo.sortActivities(pi.activities);
        info.receivers = ApkInfo.sortActivities(pi.receivers);
        info.services = ApkInfo.sortServices(pi.services);
        info.providers = ApkInfo.sortProviders(pi.providers);
        info.instrumentations = ApkInfo.sortInstrumentations(pi.instrumentation);
        info.features = pi.reqFeatures;
        info.signatures = pi.signatures;
        // ApplicationInfo has minSdkVersion only from API 24; before that it is read from the
        // manifest in the file.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            info.minSdk = ai.minSdkVersion;
        } else {
            info.minSdk = ApkInfo.getMinSdkVersion(new File(ai.sourceDir));
        }
        info.targetSdk = ai.targetSdkVersion;
        // Byte length of the file at sourceDir: the archive path itself, or the installed base
        // APK.
        info.size = getFileSize(ai.sourceDir);
        info.installTime = pi.firstInstallTime;
        info.updateTime = pi.lastUpdateTime;
        // Writes the build type the detail screen shows (1 debug, 10 release, 0 unknown) into
        // buildType, and the signer names into extraInfo.
        ApkInfo.verifySignatures(pi.signatures, info);
        // headerColor colours the header, so it falls back to the theme's colour when the app's
        // own is unknown; 0 would leave the header transparent.
        info.headerColor = UiUtils.getAppPrimaryColor(context, pi.packageName);
        if (info.headerColor == 0) {
            info.headerColor = UiUtils.getThemeAttrColor(context, R.attr.colorPrimary);
        }
        return info;
    }

    /**
     * False when no uninstaller can be started. The result comes back as a PACKAGE_REMOVED
     * broadcast.
     */
    public boolean uninstallApp(Activity activity, String packageName) {
        // The package URI names the app the system uninstaller asks about.
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
        return start(activity, intent);
    }

    public boolean installApk(Activity activity, String apkPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The package-archive MIME type is what lets the system installer claim the intent.
        intent.setDataAndType(MediaFiles.getFileUri(activity, apkPath), "application/vnd.android.package-archive");
        // A content URI from the FileProvider can be read by the installer only with this grant.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return start(activity, intent);
    }

    /**
     * False when the app has no launcher activity.
     */
    public boolean launchApp(Activity activity, String packageName) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        // A null launch intent short-circuits to false before start runs.
        return intent != null && start(activity, intent);
    }

    private boolean start(Activity activity, Intent intent) {
        // Checked before starting, because startActivity throws ActivityNotFoundException when
        // nothing resolves.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            return false;
        }
        activity.startActivity(intent);
        return true;
    }

    public boolean deleteFile(String path) {
        // False for a null path, a missing file or a file that cannot be deleted. A directory is
        // deleted only when it is empty.
        return path != null && new File(path).delete();
    }

    /**
     * Renames within the same folder and returns the new path, or null when it fails. A file that
     * already has the new name is kept: renameTo would replace it.
     */
    public String renameFile(String path, String newFileName) {
        File file = new File(path);
        // Example: a path ending in apk/a.apk with the name b.apk gives apk/b.apk in the same
        // parent folder.
        File renamed = new File(file.getParentFile(), newFileName);
        // Because of the short-circuit order, renameTo never runs when the target exists. Its own
        // false covers other failures, such as a missing source.
        if (renamed.exists() || !file.renameTo(renamed)) {
            return null;
        }
        return renamed.getAbsolutePath();
    }

    /**
     * In bytes; 0 when the file is missing.
     */
    public long getFileSize(String path) {
        return new File(path).length();
    }

    /**
     * True when any item is an installed app in the system state.
     */
    public boolean containsSystemApps(List<? extends ListItem> items) {
        for (ListItem item : items) {
            // instanceof guards the cast, so other ListItem kinds are skipped. The first system
            // app found ends the scan.
            if (item instanceof AppEntry2 && ((AppEntry2) item).isSystemApp()) {
                return true;
            }
        }
        return false;
    }

    /**
     * One block per item with a store page: its label, if any, above the link. Null when no item
     * has one.
     */
    public String buildShareLinks(List<? extends ListItem> items) {
        // Example: item A with label X and link u1, then item B with no label and link u2, gives
        // X, newline, u1, blank line, u2.
        StringBuilder links = new StringBuilder();
        for (ListItem item : items) {
            if (!(item instanceof StoreItem) || ((StoreItem) item).getStoreUrl() == null) {
                continue;
            }
            StoreItem storeItem = (StoreItem) item;
            // The separator goes before every block except the first, so the text never ends with
            // a blank line.
            if (links.length() > 0) {
                links.append("\n\n");
            }
            if (storeItem.getStoreLabel() != null) {
                links.append(storeItem.getStoreLabel()).append("\n");
            }
            links.append(storeItem.getStoreUrl());
        }
        // Null rather than an empty string, so callers can tell that there is nothing to share.
        return links.length() > 0 ? links.toString() : null;
    }
}
