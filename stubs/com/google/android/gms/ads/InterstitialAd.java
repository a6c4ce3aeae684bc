/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), the older interstitial ad that some
 * joined screens build: no ad is ever served, so it is never loaded.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    /** Nothing is loaded for any ad unit. */
    public void setAdUnitId(String adUnitId) {
    }

    /** No ad is ever served, so there is never one loaded to show. */
    public boolean isLoaded() {
        return false;
    }
}
