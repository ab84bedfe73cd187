// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt).
package com.google.android.gms.ads;

/** Callbacks of a banner of the stand-in SDK. */
public abstract class AdListener {

    public void onAdLoaded() {
    }
}
