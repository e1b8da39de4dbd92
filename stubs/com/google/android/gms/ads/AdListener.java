package com.google.android.gms.ads;

/**
 * Stand-in for the ads SDK's listener: {@code a()} loaded, {@code a(int)} failed to load,
 * {@code c()} closed. The stand-in ad never calls it.
 */
public abstract class AdListener {
    public void a() {
    }

    public void a(int errorCode) {
    }

    public void c() {
    }
}
