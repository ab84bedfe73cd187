package com.core.app.impl.apkinfo;

/**
 * Items that give a store page link and a getLabel3 text.
 */
public interface StoreItem {
    String getStoreUrl();

    String getLabel3();
}
