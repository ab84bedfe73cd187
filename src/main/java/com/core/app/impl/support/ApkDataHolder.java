/*
 * Process-wide singleton: one screen stores a PackageSnapshot and another reads it later, and
 * flags are recorded by key.
 */
package com.core.app.impl.support;

import com.core.app.impl.apkinfo.PackageSnapshot;

import java.util.HashMap;
import java.util.Map;

/**
 * Passes data between screens of this process without an Intent: the snapshot for the compare
 * screen, and flags that say something changed.
 */
public class ApkDataHolder {
    private static final ApkDataHolder INSTANCE = new ApkDataHolder();

    /**
     * Holds one snapshot only. Each set replaces the previous one, which stays until replaced.
     */
    private PackageSnapshot apkDataItem;
    private final Map<String, Boolean> flags = new HashMap<>();

    public static ApkDataHolder getInstance() {
        return INSTANCE;
    }

    public void setApkDataItem(PackageSnapshot apkDataItem) {
        this.apkDataItem = apkDataItem;
    }

    public PackageSnapshot getApkDataItem() {
        return apkDataItem;
    }

    /**
     * Putting an existing key again overwrites its value.
     */
    public void putFlag(String key, boolean value) {
        flags.put(key, value);
    }
}
