/* Stand-in for Google Mobile Ads (play-services-ads): loads nothing and never shows an ad. */
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
