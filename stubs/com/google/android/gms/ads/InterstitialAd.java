package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the ads SDK's interstitial: ads are not rebuilt here. It keeps what it is given,
 * never loads an ad and never calls its listener.
 */
public class InterstitialAd {
    private String adUnitId;
    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** The stand-in has no ad to load. */
    public void loadAd(AdRequest request) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** An ad is never loaded. */
    public boolean isLoaded() {
        return false;
    }

    /** There is never a loaded ad to show. */
    public void show() {
    }
}
