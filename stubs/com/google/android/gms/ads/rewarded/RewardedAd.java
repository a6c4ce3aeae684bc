/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads.rewarded): a rewarded video ad. No ad is
 * ever served: load answers onAdFailedToLoad with a "no fill" LoadAdError on the main thread, so no
 * RewardedAd object ever exists.
 */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public abstract class RewardedAd {

    RewardedAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest, final RewardedAdLoadCallback loadCallback) {
        // Works from any thread; the library requires load to be called on the main thread.
        final LoadAdError noFill = new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill for " + adUnitId + ": the stand-in serves no ads");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loadCallback.onAdFailedToLoad(noFill);
            }
        });
    }

    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

    public abstract void show(Activity activity, OnUserEarnedRewardListener onUserEarnedRewardListener);
}
