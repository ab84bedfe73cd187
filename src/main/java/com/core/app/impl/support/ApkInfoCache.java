/*
 * In-memory map from APK file path to build type. It is filled after a file has been read and
 * checked before reading that file again. Nothing is persisted, so a new process starts empty.
 */
package com.core.app.impl.support;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Build types of APK files already read, keyed by path, so a row bound again needs no new read.
 */
public class ApkInfoCache {
    private static final ApkInfoCache INSTANCE = new ApkInfoCache();

    // Written from executor threads while rows read it on the UI thread.
    private final Map<String, Integer> buildTypes = new ConcurrentHashMap<>();

    public static ApkInfoCache getInstance() {
        return INSTANCE;
    }

    /**
     * The cache lives in memory only, so there is nothing to load before it can be used.
     */
    public boolean isReady() {
        return true;
    }

    /**
     * 0 when the path is not cached.
     */
    public int getCachedBuildType(String apkPath) {
        Integer buildType = buildTypes.get(apkPath);
        // The null check avoids unboxing a missing entry. It also means a stored 0 and an uncached
        // path look the same to callers.
        return buildType == null ? 0 : buildType;
    }

    public void put(String apkPath, int buildType) {
        // A later put for the same path replaces the earlier build type. A null path throws, since
        // ConcurrentHashMap rejects null keys.
        buildTypes.put(apkPath, buildType);
    }
}
