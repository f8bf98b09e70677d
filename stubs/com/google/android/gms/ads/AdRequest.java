package com.google.android.gms.ads;

/** Stand-in for the ad SDK: no ad service runs here, so no ad ever loads. */
public class AdRequest {

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
