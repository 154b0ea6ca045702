/* Stand-in for Google Mobile Ads (play-services-ads): loads nothing and never shows an ad. */
package com.google.android.gms.ads;

import android.content.Context;

/** InterstitialAd under the short names some callers use. */
public class h extends InterstitialAd {
    public h(Context context) {
        super(context);
    }

    public void a(String adUnitId) {
        setAdUnitId(adUnitId);
    }

    public void a(AdRequest request) {
        loadAd(request);
    }

    public void a(AdListener listener) {
        setAdListener(listener);
    }

    public void b() {
        show();
    }
}
