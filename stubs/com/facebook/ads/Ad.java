package com.facebook.ads;

/** Stand-in for the ad SDK: no ad service runs here, so no ad ever loads. */
public interface Ad {
}
