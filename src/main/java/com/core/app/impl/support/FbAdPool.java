/*
 * Singleton list of loaded native ads. Rows add and remove their own ads, and destroyAll destroys
 * whatever remains and empties the list.
 */
package com.core.app.impl.support;

import com.facebook.ads.NativeAd;

import java.util.ArrayList;
import java.util.List;

/**
 * The native ads the ad rows have loaded, so the home screen can destroy those still alive when
 * it closes.
 */
public class FbAdPool {
    private static final FbAdPool INSTANCE = new FbAdPool();

    private final List<NativeAd> ads = new ArrayList<>();

    public static FbAdPool getInstance() {
        return INSTANCE;
    }

    public void addAd(NativeAd ad) {
        ads.add(ad);
    }

    public void removeAd(NativeAd ad) {
        ads.remove(ad);
    }

    public void destroyAll() {
        for (NativeAd ad : ads) {
            ad.destroy();
        }
        // Cleared after destroying, so a second destroyAll finds nothing and does not destroy the
        // same ads twice.
        ads.clear();
    }
}
