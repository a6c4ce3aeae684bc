/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads.rewarded): told how RewardedAd.load
 * ended. With the stand-in it always ends in onAdFailedToLoad with a "no fill" error.
 */
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.LoadAdError;

public abstract class RewardedAdLoadCallback {

    public void onAdLoaded(RewardedAd rewardedAd) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
