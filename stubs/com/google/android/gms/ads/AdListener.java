/* Stand-in for Google Mobile Ads (play-services-ads): loads nothing and never shows an ad. */
package com.google.android.gms.ads;

public class AdListener {
    /** Never called, since no ad is shown. */
    public void onAdClosed() {
    }
}
