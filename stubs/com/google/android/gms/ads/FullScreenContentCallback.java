/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads): told what happens to a full-screen ad
 * while it is shown. The stand-in never has an ad to show, so it never calls these.
 */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdClicked() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdImpression() {
    }

    public void onAdShowedFullScreenContent() {
    }
}
