/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads): the banner view. It is a real view (a
 * FrameLayout) so layouts and view groups can hold it; no ad is ever served, so it stays empty.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private static final String TAG = "AdView";

    private AdSize adSize;
    private String adUnitId;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Asks for a banner; the answer is always "no fill", so the view keeps no content. */
    public void loadAd(AdRequest adRequest) {
        // Only logs the no-fill result; no AdListener exists here to be told, unlike the library's
        // AdView.
        Log.i(TAG, "banner " + adUnitId + " (" + adSize + "): " + LoadAdError.noFill().getMessage());
    }
}
