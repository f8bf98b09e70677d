package com.google.android.gms.ads;

/** Stand-in for the ad SDK: no ad service runs here, so no ad ever loads. */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
