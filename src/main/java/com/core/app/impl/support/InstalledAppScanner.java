/*
 * Turns each package the package manager reports into a fresh AppEntry2 carrying only its package
 * name, system mark and row type, and collects them into a list the caller owns.
 */
package com.core.app.impl.support;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.core.app.impl.apkinfo.AppEntry2;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the installed packages as home-list rows. Only the package name and the system state are
 * set here; AppInfoLoader fills in title, version, size and times later.
 */
public class InstalledAppScanner {

    /**
     * The list is a new ArrayList, since the home list removes uninstalled apps from it.
     */
    public List<AppEntry2> listInstalledApps(Context context) {
        List<AppEntry2> apps = new ArrayList<>();
        // Flag 0 requests no extra metadata, since only packageName and flags are read here.
        for (ApplicationInfo info : context.getPackageManager().getInstalledApplications(0)) {
            AppEntry2 app = new AppEntry2();
            app.setPackageName(info.packageName);
            // State 1 marks a system app: the list filters and labels by it, and the detail screen
            // offers no uninstall for it.
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                app.markSystemApp();
            }
            // The priority is the adapter's view type, and 1 is the installed-app row.
            app.setPriority(1);
            apps.add(app);
        }
        return apps;
    }
}
