package com.core.app.impl.apkinfo;

/**
 * Items that give a store page link and the label shown above it.
 */
public interface StoreItem {
    String getStoreUrl();

    String getStoreLabel();
}
