// Stand-in for the Facebook Audience Network SDK (an ad service, not rebuilt).
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

/** The AdChoices badge of a native ad; the stand-in shows nothing. */
public class AdChoicesView extends FrameLayout {

    /**
     * Ignores the ad and the flag, so no badge appears, unlike the SDK's view.
     */
    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
        super(context);
    }
}
