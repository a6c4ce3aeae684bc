/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads.rewarded): the reward of a rewarded ad.
 * No ad is ever served, so none is ever handed out.
 */
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
