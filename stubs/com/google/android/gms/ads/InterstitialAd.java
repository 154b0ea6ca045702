/* Stand-in for Google Mobile Ads (play-services-ads): loads nothing and never shows an ad. */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }

    public void setAdListener(AdListener listener) {
    }

    /** No ad ever loads, so each "show the ad, else go on" path goes on at once. */
    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
