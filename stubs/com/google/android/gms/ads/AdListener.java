package com.google.android.gms.ads;

/** Stand-in for the ads SDK's listener. The stand-in ad never calls it. */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
