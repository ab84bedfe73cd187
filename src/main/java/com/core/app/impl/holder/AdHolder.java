/*
 * Shows a Facebook native ad inside a list row and falls back to an AdMob interstitial. loadFbAd
 * creates a NativeAd, adds it to FbAdPool and starts loading. On success the listener fills the
 * row's name, body, icon and call-to-action views and registers them for clicks. On error it
 * reveals a fullscreen view whose click shows a loaded interstitial from GmsAdPool. The canLoad
 * flag, shared by loadFbAd, the listener and release, stops a second load from starting while one
 * is pending or shown.
 */
package com.core.app.impl.holder;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import app.util.getapk.R;

import com.core.app.impl.support.FbAdPool;
import com.core.app.impl.support.GmsAdPool;
import com.core.app.impl.apkinfo.AppEntry2;
import com.core.app.impl.list.folder.ListItem;
import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;

import java.util.ArrayList;
import java.util.List;

public class AdHolder extends AppItemHolder {

    /**
     * True at first and again after an error or a release; while it is false, loadFbAd returns at
     * once.
     */
    private boolean canLoad = true;

    private RelativeLayout contentLayout;

    private Button ctaButton;

    private InterstitialAd admobAd;
    private AdChoicesView fbAdView;

    private View fullscreenView;
    private int adState = 0;

    private NativeAd fbNativeAd;

    public AdHolder(OnItemClickListener clickListener, View itemView) {
        super(clickListener, itemView);
    }

    private void hideFullscreenView() {
        if (fullscreenView == null) return;

        fullscreenView.setVisibility(View.GONE);
    }

    private void showFullscreenView() {
        if (fullscreenView == null) return;

        fullscreenView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the pool's interstitial only when one exists and has finished loading; otherwise the
     * tap does nothing.
     */
    private void showAdmobInterstitial() {
        admobAd = GmsAdPool.getInstance().getInterstitialAd();
        if (admobAd != null) {
            if (admobAd.isLoaded()) {
                admobAd.show();
            }
        }
    }

    private void hideAd() {
        hideFullscreenView();
    }

    public void loadFbAd() {
        if (!canLoad) return;

        // An empty placement string resource is replaced by the fixed ID on the next line.
        String placement = getContext().getString(R.string.native_fb_placement_id);
        if (TextUtils.isEmpty(placement)) {
            placement = "YOUR_FB_PLACEMENT_ID";
        }
        // The previous ad, failed or released, is destroyed and dropped from the pool before a
        // new one replaces it.
        if (fbNativeAd != null) {
            fbNativeAd.destroy();
            FbAdPool.getInstance().removeAd(fbNativeAd);
        }
        fbNativeAd = new NativeAd(getContext(), placement);
        fbNativeAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded(Ad ad) {
                hideAd();

                // hideAd runs for any ad, but only the current fbNativeAd fills the views, so a
                // callback from an ad that a later load replaced changes nothing else.
                if (ad != fbNativeAd) return;

                ctaButton.setText(fbNativeAd.getAdCallToAction());
                ctaButton.setVisibility(View.VISIBLE);
                nameView.setText(fbNativeAd.getAdTitle());
                pkgNameView.setText(fbNativeAd.getAdBody());
                typeView.setText("ad");
                NativeAd.downloadAndDisplayImage(fbNativeAd.getAdIcon(), thumbView);
                // Each loaded ad gets its own AdChoices view, in place of the previous ad's.
                if (fbAdView != null) {
                    contentLayout.removeView(fbAdView);
                }
                fbAdView = new AdChoicesView(getContext(), fbNativeAd, true);
                contentLayout.addView(fbAdView);

                List<View> clickableViews = new ArrayList<>();
                clickableViews.add(nameView);
                clickableViews.add(pkgNameView);
                clickableViews.add(thumbView);
                clickableViews.add(ctaButton);

                // foregroundView is registered as the ad container, and only the four listed views
                // respond to clicks.
                fbNativeAd.registerViewForInteraction(foregroundView, clickableViews);

                canLoad = false;
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                Log.e("xxx", "fb ad error. " + adError.getErrorCode() + ", " + adError.getErrorMessage());
                canLoad = true;
                // On a failed load the fallback view appears and its click shows an AdMob
                // interstitial. canLoad is reset first so that a later call retries.
                showFullscreenView();
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {
                Log.d("xxx", "onLoggingImpression() called with: ad = [" + ad + "]");

            }
        });

        fbNativeAd.loadAd();
        FbAdPool.getInstance().addAd(fbNativeAd);

        // Cleared as soon as loading starts rather than on completion, so calls made while the
        // request is pending return early.
        canLoad = false;
    }

    @Override
    public void setItem(final ListItem item) {
        this.item = item;

        // For AppEntry2 items, registers the fixed device hash as a test device through
        // AdSettings.
        if (item instanceof AppEntry2) {
            AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH");
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        contentLayout = findView(R.id.lo_content);
        ctaButton = findView(R.id.native_ad_call_to_action);
        // Stays invisible, still taking up its space, until an ad's call-to-action text arrives.
        ctaButton.setVisibility(View.INVISIBLE);

        ((ViewGroup) itemView).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                // When a NativeExpressAdView is removed from the row, the content layout is made
                // visible again.
                if (child instanceof NativeExpressAdView) {
                    contentLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        fullscreenView = findView(R.id.view_admob_fullscreen);
        if (fullscreenView != null) {
            fullscreenView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAdmobInterstitial();
                }
            });
        }
    }

    /**
     * Destroys the current ad, removes it from the pool, re-enables loading and hides the fallback
     * view.
     */
    @Override
    public void release() {
        super.release();
        if (fbNativeAd != null) {
            fbNativeAd.destroy();
            FbAdPool.getInstance().removeAd(fbNativeAd);
        }
        canLoad = true;
        hideAd();
    }
}
