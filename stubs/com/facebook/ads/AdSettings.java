// Stand-in for the Facebook Audience Network SDK (an ad service, not rebuilt).
package com.facebook.ads;

/** Settings of the stand-in SDK; with no ad to serve, test devices change nothing. */
public class AdSettings {

    public static void addTestDevice(String deviceHash) {
    }
}
