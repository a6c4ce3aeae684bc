/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads): starting the ads SDK. It starts at
 * once (with no ad networks) and tells the listener on the main thread; no ad is ever served.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {

    private static final String TAG = "MobileAds";

    private MobileAds() {
    }

    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        Log.i(TAG, "initialized without ad networks");
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onInitializationComplete(new InitializationStatus() {
                    });
                }
            });
        }
    }

    public static void initialize(Context context, String applicationId) {
        Log.i(TAG, "initialized for " + applicationId + " without ad networks");
    }
}
