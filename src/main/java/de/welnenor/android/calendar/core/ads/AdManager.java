/*
 * Loads one rewarded video ad into shared static state and shows it on demand. The load finishes
 * asynchronously, so show only displays an ad once the load callback has stored it; until then it
 * can show a toast instead. The full-screen callback is stored separately and attached at show
 * time, so it may be set before or after loading.
 */
package de.welnenor.android.calendar.core.ads;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import de.welnenor.android.calendar.core.R;

public class AdManager {

    /**
     * Holds the last loaded ad; it is null before any load, while a request is pending, and after
     * a failure, and it is shared by every caller.
     */
    private static RewardedAd rewardedAd;
    private static FullScreenContentCallback callback;

    public static void loadRewardedVideoAd (Context context) {
        loadRewardedVideoAd(context, context.getString(R.string.reward_video_ad_unit_id));
    }

    public static void loadRewardedVideoAd (Context context, String adUnitId) {
        // Cleared first so that a show call made while this request is pending finds no ad rather
        // than an older one.
        rewardedAd = null;

        AdRequest adRequest = new AdRequest.Builder().build();
        RewardedAd.load(context, adUnitId, adRequest, new RewardedAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                rewardedAd = null;
            }

            @Override
            public void onAdLoaded(RewardedAd ad) {
                rewardedAd = ad;
            }
        });
    }

    public static void show(Activity activity, OnUserEarnedRewardListener onUserEarnedRewardListener) {
        show(activity,true,onUserEarnedRewardListener);
    }

    public static void show(Activity activity, boolean showToastIfNotLoaded,OnUserEarnedRewardListener onUserEarnedRewardListener) {
        if (rewardedAd != null) {
            // Attached here rather than at load time so that a callback set after loading still
            // takes effect; a null callback is passed through as it is.
            rewardedAd.setFullScreenContentCallback(callback);
            rewardedAd.show(activity, onUserEarnedRewardListener);
        } else if(showToastIfNotLoaded){
            Toast.makeText(activity,activity.getString(R.string.promotion_ad_need_load),Toast.LENGTH_LONG).show();
        }
    }

    public static FullScreenContentCallback getFullScreenContentCallback() {
        return callback;
    }

    public static void setFullScreenContentCallback(FullScreenContentCallback callback) {
        AdManager.callback = callback;
    }
}
