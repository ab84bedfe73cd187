// Stand-in for the Facebook Audience Network SDK (an ad service, not rebuilt).
package com.facebook.ads;

/** Any ad of the stand-in SDK. */
public interface Ad {
}
