/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads.initialization): the state of the ads SDK
 * after MobileAds.initialize. The stand-in has no ad networks to report on.
 */
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
