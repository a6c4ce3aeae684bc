/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads): told when the user earned the reward of
 * a rewarded ad. No ad is ever served, so no reward is ever earned.
 */
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {

    void onUserEarnedReward(RewardItem rewardItem);
}
