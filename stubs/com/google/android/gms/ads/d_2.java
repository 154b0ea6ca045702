/* Stand-in for Google Mobile Ads (play-services-ads): loads nothing and never shows an ad. */
package com.google.android.gms.ads;

/** AdRequest under the short name some callers use; a_2 is its Builder and a() is build(). */
public class d_2 extends AdRequest {
    public static class a_2 {
        public d_2 a() {
            return new d_2();
        }
    }
}
