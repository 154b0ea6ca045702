/* Stand-in for Google Mobile Ads (play-services-ads): loads nothing and never shows an ad. */
package com.google.android.gms.ads;

/** AdListener under the short name some callers use. */
public class b_2 extends AdListener {
}
