/*
 * Stand-in for AdMob's InterstitialAd: no ad service is reached. Loading makes an ad ready at
 * once; showing stands for an ad that the user sees and taps through, so it is used up and the
 * listener hears it open, leave the application and close.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    private AdListener adListener;
    private boolean loaded = false;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
        adListener.onAdLoaded();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
        adListener.onAdOpened();
        adListener.onAdLeftApplication();
        adListener.onAdClosed();
    }
}
