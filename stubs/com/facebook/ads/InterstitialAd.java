package com.facebook.ads;

import android.content.Context;

/** Stand-in for the ad SDK: no ad service runs here, so no ad ever loads. */
public class InterstitialAd implements Ad {

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener adListener) {
    }

    public void loadAd() {
    }

    public boolean isAdLoaded() {
        return false;
    }

    public void show() {
    }
}
