// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt): an interstitial that never loads.
package com.google.android.gms.ads;

/** Fullscreen ad of the stand-in SDK. It is never filled, so it never shows. */
public class InterstitialAd {

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
