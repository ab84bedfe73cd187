/*
 * Singleton with nothing to hold: getInterstitialAd always returns null and destroyAll does
 * nothing, so every caller must handle the missing ad.
 */
package com.core.app.impl.support;

import com.google.android.gms.ads.InterstitialAd;

/**
 * The AdMob interstitial that an ad row shows when its native ad fails.
 */
public class GmsAdPool {
    private static final GmsAdPool INSTANCE = new GmsAdPool();

    /**
     * Every caller gets the same instance.
     */
    public static GmsAdPool getInstance() {
        return INSTANCE;
    }

    /**
     * This app configures no interstitial ad unit, so there is none to load and this is always
     * null; the ad row then shows nothing.
     */
    public InterstitialAd getInterstitialAd() {
        return null;
    }

    /**
     * Nothing is held, so there is nothing to destroy.
     */
    public void destroyAll() {
    }
}
