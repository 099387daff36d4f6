// Stand-in for Google's ads SDK (com.google.android.gms:play-services-ads, not served on Maven Central).
// No ad service exists here: nothing is ever loaded.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {

    /**
     * This stub's load never calls it.
     */
    public void onAdLoaded(InterstitialAd interstitialAd) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
