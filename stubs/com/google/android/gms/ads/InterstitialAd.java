package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the ads SDK's interstitial: ads are not rebuilt here. It keeps what it is given,
 * never loads an ad and never calls its listener.
 */
public class InterstitialAd {
    /** Load state: {@code a.a()} tells whether an ad is loaded, which it never is. */
    public final LoadState a = new LoadState();
    private String adUnitId;
    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    /** Sets the ad unit id. */
    public void a(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Loads an ad: the stand-in has none to load. */
    public void a(AdRequest request) {
    }

    public void a(AdListener listener) {
        this.listener = listener;
    }

    /** Shows the loaded ad: there is never one. */
    public void a() {
    }

    public static final class LoadState {
        public boolean a() {
            return false;
        }
    }
}
