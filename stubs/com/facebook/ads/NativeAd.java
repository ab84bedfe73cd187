// Stand-in for the Facebook Audience Network SDK (an ad service, not rebuilt): a native ad that is never filled.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

/** Native ad of the stand-in SDK. Each load ends in a "No fill" error, as an SDK with no fill does. */
public class NativeAd implements Ad {

    private AdListener adListener;
    private boolean destroyed;

    /**
     * Both arguments are ignored, unlike the real SDK, which requests ads for the placement.
     */
    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        // The answer comes later on the main thread, as a network SDK's does.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && adListener != null) {
                    adListener.onError(NativeAd.this, new AdError(1001, "No fill"));
                }
            }
        });
    }

    public void destroy() {
        destroyed = true;
    }

    public String getAdCallToAction() {
        return null;
    }

    public String getAdTitle() {
        return null;
    }

    public String getAdBody() {
        return null;
    }

    public Image getAdIcon() {
        return null;
    }

    /**
     * Empty, unlike the real SDK, which tracks clicks on these views.
     */
    public void registerViewForInteraction(View view, List<View> clickableViews) {
    }

    public static void downloadAndDisplayImage(Image image, ImageView imageView) {
    }

    /** An image of a native ad. */
    public static class Image {
    }
}
