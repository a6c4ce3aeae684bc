/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads): why an ad did not load. The stand-in
 * serves no ads, so every load ends with AdRequest.ERROR_CODE_NO_FILL.
 */
package com.google.android.gms.ads;

public final class LoadAdError extends AdError {

    public LoadAdError(int code, String message) {
        super(code, message);
    }

    static LoadAdError noFill() {
        return new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill: the stand-in serves no ads");
    }
}
