package com.google.android.gms.ads;

/** Stand-in for the ads SDK's request; it carries nothing. */
public class AdRequest {

    /** The request builder; {@code a()} builds. */
    public static class a {
        public AdRequest a() {
            return new AdRequest();
        }
    }
}
