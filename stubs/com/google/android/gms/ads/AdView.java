// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt): a banner that is never filled.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** Banner view of the stand-in SDK. It serves no ad, as an SDK with no fill does. */
public class AdView extends FrameLayout {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        // No fill: the listener never hears of a loaded ad, so it is not kept.
    }

    /**
     * Sends no request, unlike the real AdView, which fetches a banner.
     */
    public void loadAd(AdRequest request) {
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
