// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt).
package com.google.android.gms.ads;

/** An ad request of the stand-in SDK; with no ad to serve, it carries nothing. */
public class AdRequest {

    public static class Builder {

        /**
         * Ignores the ID; the real builder records it.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
