package com.google.android.gms.ads;

/**
 * Stand-in for the ad network's listener, which no package registry serves. The stand-in AdView
 * never loads an ad, so onAdLoaded is never called.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }
}
